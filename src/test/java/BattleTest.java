import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 4 and 9 to 13: the party, the player's turn, the enemies' turn, level up, victory and defeat. */
public class BattleTest {

    @Test
    public void partyKeepsItsFixedMemberAndStartsOnlyWithExactlyTheChaptersCount() {
        Phone phone = Phone.start().newGame();
        phone.press(Phone.FIVE);
        assertEquals(2800, phone.game.state);
        phone.press(Phone.FIVE);
        assertTrue(((boolean[]) phone.get("hasItem"))[0]);
        phone.press(Phone.LEFT_SOFT);
        assertEquals("出战人数不足", phone.message());
        assertEquals(2800, phone.game.state);
        phone.press(Phone.DOWN, Phone.FIVE, Phone.DOWN, Phone.FIVE, Phone.DOWN, Phone.FIVE, Phone.DOWN, Phone.FIVE);
        phone.press(Phone.DOWN, Phone.FIVE);
        assertEquals("出战人数已满", phone.message());
        assertFalse(((boolean[]) phone.get("hasItem"))[5]);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(1600);
        phone.press(Phone.FIVE, Phone.FIVE, Phone.FIVE, Phone.FIVE);
        phone.waitFor(300);
        Board board = phone.get("board");
        assertEquals(0, board.unitAt(3, 5));
        assertEquals(4, board.unitAt(3, 9));
        assertEquals(10, board.unitAt(9, 6));
    }

    @Test
    public void moveRangeIsMarkedAndOnlyReachableTilesAreAccepted() {
        Phone phone = Phone.start().newGame().battle();
        Board board = phone.get("board");
        phone.press(Phone.FIVE);
        assertEquals(400, phone.game.state);
        assertEquals(1, board.tileAt(6, 5));
        assertEquals(0, board.tileAt(7, 5));
        assertEquals(0, board.tileAt(5, 4));
        assertEquals(0, board.tileAt(3, 6));
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.FIVE);
        assertEquals("blocked ground", 400, phone.game.state);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.FIVE);
        assertEquals("out of range", 400, phone.game.state);
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.FIVE);
        assertEquals("through a unit", 400, phone.game.state);
        phone.press(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.FIVE);
        phone.waitFor(500);
        assertEquals(5, phone.unit(0).x);
        assertEquals(0, board.unitAt(5, 5));
        assertEquals(-1, board.unitAt(3, 5));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(300, phone.game.state);
        assertEquals(3, phone.unit(0).x);
        assertEquals(0, board.unitAt(3, 5));
    }

    @Test
    public void attackDamagesTheEnemyGivesExperienceAndEndsTheUnitsTurn() {
        Phone phone = Phone.start().newGame().battle();
        phone.moveUnit(10, 4, 5);
        phone.press(Phone.FIVE, Phone.FIVE);
        phone.waitFor(500);
        phone.press(Phone.LEFT, Phone.FIVE, Phone.RIGHT, Phone.FIVE);
        phone.waitFor(300);
        assertTrue(phone.unit(10).hp < 140);
        assertEquals(256 + 12, phone.unit(0).exp);
        assertEquals(5, phone.unit(0).flags & 15);
    }

    @Test
    public void skillsCostMpOrAreRefused() {
        Phone phone = Phone.start().newGame().battle();
        phone.moveUnit(10, 4, 5);
        phone.press(Phone.FIVE, Phone.FIVE);
        phone.waitFor(500);
        phone.press(Phone.RIGHT, Phone.FIVE);
        assertEquals(510, (int) phone.get("phase"));
        assertEquals(2, (int) phone.get("damage"));
        phone.press(Phone.FIVE, Phone.RIGHT, Phone.FIVE);
        phone.waitFor(300);
        assertEquals(110 - 30, phone.unit(0).mp);
        assertTrue(phone.unit(10).hp < 140);

        phone.press(Phone.FIVE);
        assertEquals(1, (int) phone.get("activeUnit"));
        phone.unit(1).mp = 20;
        phone.press(Phone.FIVE);
        phone.waitFor(500);
        phone.press(Phone.RIGHT, Phone.FIVE);
        assertTrue((int) phone.get("phase") >= 505);
        assertEquals(0, (int) phone.get("damage"));
        Phone.pause(1500);
        assertEquals(0, (int) phone.get("phase"));
    }

    @Test
    public void potionsHealInBattleAndWaitingEndsTheTurnThenTheEnemiesMove() {
        Phone phone = Phone.start().newGame();
        phone.press(Phone.DOWN, Phone.FIVE, Phone.FIVE, Phone.FIVE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.UP);
        assertEquals(1, ((int[]) phone.get("itemCounts"))[1]);
        phone.battle();
        phone.unit(0).hp = 10;
        phone.press(Phone.FIVE, Phone.FIVE);
        phone.waitFor(500);
        phone.press(Phone.DOWN, Phone.FIVE);
        assertEquals(700, phone.game.state);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(300);
        assertEquals(10 + 50, phone.unit(0).hp);
        assertEquals(0, ((int[]) phone.get("itemCounts"))[1]);

        phone.press(Phone.FIVE, Phone.FIVE);
        phone.waitFor(500);
        phone.press(Phone.UP, Phone.FIVE);
        phone.waitFor(300);
        assertEquals(5, phone.unit(1).flags & 15);
        phone.press(Phone.POUND);
        assertEquals(20, (int) phone.get("phase"));
        phone.press(Phone.FIVE);
        phone.waitFor(1100);
        phone.waitFor(300);
        assertNotEquals(9, phone.unit(10).x);
        assertEquals(4, phone.unit(0).flags & 15);
    }
}
