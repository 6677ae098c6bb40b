/*
 * Plays the game through Phone key presses and checks its state by reading and setting the
 * canvas's private fields by reflection. Each test begins with Phone.start, which ends the
 * previous session, so no board or party carries over. Numbers compared with state name screens,
 * as the tests use them: 3000 the preparation menu, 2800 party choice, 1600 a story scene, 300 the
 * map, 400 a move range, 500 the action menu. The helpers at the end build key sequences for
 * acting in place, attacking the right-hand tile and leaving a single enemy.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The party, the player's turn, the enemies' turn, level up, victory and defeat. */
public class BattleTest {

    @Test
    public void partyKeepsItsFixedMemberAndStartsOnlyWithExactlyTheChaptersCount() {
        // From the preparation menu, FIVE on its first entry opens party choice at 2800.
        Phone phone = Phone.start().newGame();
        phone.press(Phone.FIVE);
        assertEquals(2800, phone.game.state);
        // FIVE on the fixed member would take it out; the assertion shows it stays in.
        phone.press(Phone.FIVE);
        assertTrue(((boolean[]) phone.get("inParty"))[0]);
        // With one member the left soft key is refused with a message and the screen stays at
        // 2800.
        phone.press(Phone.LEFT_SOFT);
        assertEquals("出战人数不足", phone.message());
        assertEquals(2800, phone.game.state);
        // Four DOWN and FIVE pairs add members 1 to 4, making five; the next pair, on member 5, is
        // refused.
        phone.press(Phone.DOWN, Phone.FIVE, Phone.DOWN, Phone.FIVE, Phone.DOWN, Phone.FIVE, Phone.DOWN, Phone.FIVE);
        phone.press(Phone.DOWN, Phone.FIVE);
        assertEquals("出战人数已满", phone.message());
        assertFalse(((boolean[]) phone.get("inParty"))[5]);
        phone.press(Phone.LEFT_SOFT);
        // Through the scene to the map, as Phone.battle does, then the starting tiles are checked.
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
        // FIVE on unit 0 at (3,5) opens its move range at 400; (6,5) is three steps away and
        // marked 1, the move mark, while (7,5) at four steps is not.
        phone.press(Phone.FIVE);
        assertEquals(400, phone.game.state);
        assertEquals(1, board.markAt(6, 5));
        assertEquals(0, board.markAt(7, 5));
        // (5,4) is blocked ground, as TERRAIN[4][5] is 100.
        assertEquals(0, board.markAt(5, 4));
        assertEquals(0, board.markAt(3, 6));
        // Each refused pick leaves the state at 400; the assertion labels say why the tile is
        // refused.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.FIVE);
        assertEquals("blocked ground", 400, phone.game.state);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.FIVE);
        assertEquals("out of range", 400, phone.game.state);
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.FIVE);
        assertEquals("through a unit", 400, phone.game.state);
        // The cursor goes from (3,6) to (5,5), which is accepted.
        phone.press(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.FIVE);
        phone.waitFor(500);
        assertEquals(5, phone.unit(0).x);
        assertEquals(0, board.unitAt(5, 5));
        assertEquals(-1, board.unitAt(3, 5));
        // The right soft key takes the unit back to (3,5) and returns to the map at 300.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(300, phone.game.state);
        assertEquals(3, phone.unit(0).x);
        assertEquals(0, board.unitAt(3, 5));
        // Six steps right move the cursor from column 3 to 9, and viewX passes 3.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(9, ((Unit) phone.get("mapCursor")).x);
        assertTrue("the view scrolls", (int) phone.get("viewX") > 3);
    }

    @Test
    public void attackDamagesTheEnemyGivesExperienceAndEndsTheUnitsTurn() {
        Phone phone = Phone.start().newGame().battle();
        // Enemy 10 stands right of unit 0 at (3,5), so attackRight reaches it.
        phone.moveUnit(10, 4, 5);
        attackRight(phone);
        phone.waitFor(300);
        assertTrue(phone.unit(10).hp < 140);
        // 256 is level 1 in the high byte; the low byte holds the 12 progress the hit earned.
        assertEquals(256 + 12, phone.unit(0).exp);
        // The low nibble 5 marks the unit as having acted.
        assertEquals(5, phone.unit(0).flags & 15);
    }

    @Test
    public void skillsCostMpOrAreRefused() {
        Phone phone = Phone.start().newGame().battle();
        phone.moveUnit(10, 4, 5);
        actInPlace(phone);
        // RIGHT and FIVE in the action menu open the skill list at phase 510.
        phone.press(Phone.RIGHT, Phone.FIVE);
        assertEquals(510, (int) phone.get("phase"));
        assertEquals(2, (int) phone.get("damage"));
        phone.press(Phone.FIVE, Phone.RIGHT, Phone.FIVE);
        phone.waitFor(300);
        // The skill took 30 of unit 0's 110 mp.
        assertEquals(110 - 30, phone.unit(0).mp);
        assertTrue(phone.unit(10).hp < 140);

        // The next FIVE puts unit 1 in charge; with only 20 mp its skill is refused, damage stays
        // 0, and after the pause phase drops back to 0.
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
        // Buys one of item 1 in the shop and comes back to the preparation menu's first entry.
        phone.press(Phone.DOWN, Phone.FIVE, Phone.FIVE, Phone.FIVE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.UP);
        assertEquals(1, ((int[]) phone.get("itemCounts"))[1]);
        phone.battle();
        phone.unit(0).hp = 10;
        actInPlace(phone);
        // DOWN and FIVE in the action menu open the item list at 700; the left soft key uses the
        // potion, adding 50 hp and spending the one item.
        phone.press(Phone.DOWN, Phone.FIVE);
        assertEquals(700, phone.game.state);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(300);
        assertEquals(10 + 50, phone.unit(0).hp);
        assertEquals(0, ((int[]) phone.get("itemCounts"))[1]);

        actInPlace(phone);
        // UP and FIVE pick waiting, which ends unit 1's turn as if it had acted.
        phone.press(Phone.UP, Phone.FIVE);
        phone.waitFor(300);
        assertEquals(5, phone.unit(1).flags & 15);
        // POUND asks to end the turn at phase 20; FIVE confirms, the enemies move, and unit 0 is
        // ready again with nibble 4.
        phone.press(Phone.POUND);
        assertEquals(20, (int) phone.get("phase"));
        phone.press(Phone.FIVE);
        phone.waitFor(300);
        assertNotEquals(9, phone.unit(10).x);
        assertEquals(4, phone.unit(0).flags & 15);
    }

    @Test
    public void enemiesWalkToTheNearestUnitStrikeAndAFallenUnitLeavesTheBoard() {
        Phone phone = Phone.start().newGame().battle();
        onlyEnemy(phone, 10);
        // Enemy 10 starts three tiles right of unit 4 at (3,9), which has 1 hp.
        phone.moveUnit(10, 6, 9);
        phone.unit(4).hp = 1;
        phone.press(Phone.POUND, Phone.FIVE);
        phone.waitFor(300);
        Unit enemy = phone.unit(10);
        // Manhattan distance 1 means the enemy ended next to unit 4 before it struck.
        assertEquals(1, Math.abs(enemy.x - 3) + Math.abs(enemy.y - 9));
        assertFalse(phone.unit(4).visible);
        assertEquals(-1, ((Board) phone.get("board")).unitAt(3, 9));
        assertEquals(4, phone.unit(0).flags & 15);
    }

    @Test
    public void damageIsEightTenthsOfAttackOverDefenceDoubledWithAFloor() {
        Phone phone = Phone.start().newGame();
        Unit enemy = phone.unit(10);
        // Kind 9 at level 1 (exp 256): attack 33 against defence 12 gives (33 - 12) * 8 / 10 * 2 =
        // 16 * 2 = 32, which attackDamage also takes off hp.
        enemy.kind = 9;
        enemy.exp = 256;
        enemy.hp = 140;
        assertEquals((33 - 12) * 8 / 10 * 2, (int) phone.call("attackDamage", 0, 10, 0));
        assertEquals(140 - 32, enemy.hp);
        // At level 10 and 20 the defender's stats grow, so only a range is checked; the lower
        // floor shows damage never drops to 0.
        enemy.exp = 10 << 8;
        int low = (int) phone.call("attackDamage", 0, 10, 0);
        assertTrue(low >= 12 && low <= 18);
        enemy.exp = 20 << 8;
        int none = (int) phone.call("attackDamage", 0, 10, 0);
        assertTrue(none >= 2 && none <= 8);
        phone.unit(0).mp = 100;
        // A third argument of 19 picks a skill that costs 80 mp, leaving 20 of 100.
        phone.call("attackDamage", 0, 10, 19);
        assertEquals(20, phone.unit(0).mp);
    }

    @Test
    public void experienceOfAHundredRaisesTheLevelAndRefillsHpAndMp() {
        Phone phone = Phone.start().newGame().battle();
        onlyEnemy(phone, 10);
        Unit hero = phone.unit(0);
        // Level 1 with 60 progress and 50 hp; the level 20 enemy has 1 hp, so one hit kills it.
        hero.exp = 256 + 60;
        hero.hp = 50;
        phone.moveUnit(10, 4, 5);
        phone.unit(10).exp = 20 << 8;
        phone.unit(10).hp = 1;
        phone.moveUnit(11, 12, 12);
        // A second visible enemy keeps the battle from ending in victory.
        phone.unit(11).visible = true;
        attackRight(phone);
        phone.waitFor(300);
        // Progress reaching 100 gives level 2 with progress 0, and hp and mp refill to their level
        // 2 values, 120 + 2 * 20 and 100 + 2 * 10.
        assertEquals(2 << 8, hero.exp);
        assertEquals(120 + 2 * 20, hero.hp);
        assertEquals(100 + 2 * 10, hero.mp);
        assertFalse(phone.unit(10).visible);
        assertEquals(-1, ((Board) phone.get("board")).unitAt(4, 5));
    }

    @Test
    public void victoryPaysTheRewardAndOpensTheNextChapter() {
        Phone phone = Phone.start().newGame().battle();
        killLastEnemy(phone);
        // After the battle's end at 1500 and chapter 2's story at 1600, gold has grown from 1000
        // to 2000.
        phone.waitFor(1500);
        phone.waitFor(1600);
        assertEquals(2, (int) phone.get("chapter"));
        assertEquals(2000, (int) phone.get("gold"));
        phone.press(Phone.FIVE, Phone.FIVE);
        phone.waitFor(3000);
    }

    @Test
    public void winningTheSixthChapterShowsTheEndingThenTheTitle() {
        Phone phone = Phone.start().newGame().battle();
        // With chapter 6 won, the ending runs at phases 900 and 901, then the title at 51.
        phone.set("chapter", 6);
        killLastEnemy(phone);
        phone.waitFor(1600);
        assertEquals(900, (int) phone.get("phase"));
        phone.press(Phone.FIVE);
        assertEquals(901, (int) phone.get("phase"));
        phone.press(Phone.FIVE);
        assertEquals(51, phone.game.state);
    }

    @Test
    public void losingTheLastUnitEndsTheGameAndAKeyReturnsToTheTitle() {
        Phone phone = Phone.start().newGame().battle();
        // Only unit 0 is left, with 1 hp, and enemy 10 is two tiles to its right.
        for (int i = 1; i < 5; i++) {
            phone.dropUnit(i);
        }
        phone.unit(0).hp = 1;
        phone.moveUnit(10, 5, 5);
        // Ending the turn lets the enemy strike; once unit 0 falls, FIVE returns to the title.
        phone.press(Phone.POUND, Phone.FIVE);
        phone.waitFor(1500);
        assertFalse(phone.unit(0).visible);
        phone.press(Phone.FIVE);
        phone.waitFor(51);
    }

    /** The unit under the cursor stays where it is and opens its action menu. */
    private static void actInPlace(Phone phone) {
        // The first FIVE opens the move range, the second picks the unit's own tile, and 500 is
        // the action menu.
        phone.press(Phone.FIVE, Phone.FIVE);
        phone.waitFor(500);
    }

    /** The unit under the cursor attacks the tile on its right without moving. */
    private static void attackRight(Phone phone) {
        actInPlace(phone);
        // LEFT picks attack in the action menu, as RIGHT, DOWN and UP pick skill, item and wait in
        // the tests above; RIGHT then targets the next column.
        phone.press(Phone.LEFT, Phone.FIVE, Phone.RIGHT, Phone.FIVE);
    }

    private static void onlyEnemy(Phone phone, int kept) {
        // Enemies take indices 9 to 24; every visible one but kept leaves both its tile and the
        // battle.
        for (int i = 9; i < 25; i++) {
            if (i != kept && phone.unit(i).visible) {
                phone.dropUnit(i);
            }
        }
    }

    private static void killLastEnemy(Phone phone) {
        onlyEnemy(phone, 10);
        phone.moveUnit(10, 4, 5);
        // 1 hp so that attackRight's single hit ends the battle.
        phone.unit(10).hp = 1;
        attackRight(phone);
    }
}
