/*
 * Checks the shop, equipment, saving and loading, the pause menu and quitting by pressing keys and
 * reading the canvas's private fields through Phone. Each test starts its own session, whose
 * record store is held in memory, so a save made in one test is never seen in another. States
 * compared are screens: 2000 the shop, 2010 buying, 2020 selling, 4000 to 4020 equipment, 5000
 * saving, 1700 pausing, 6000 leaving the preparation menu, 51 the title.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The shop, equipment, save and load, the pause menu and quitting. */
public class MenuTest {

    @Test
    public void shopSellsUntilGoldRunsShortAndTakesNoTenthOfAnItem() {
        Phone phone = Phone.start().newGame();
        // DOWN and FIVE on the preparation menu open the shop at 2000; FIVE again opens the buy
        // list at 2010.
        phone.press(Phone.DOWN, Phone.FIVE);
        assertEquals(2000, phone.game.state);
        phone.press(Phone.FIVE);
        assertEquals(2010, phone.game.state);
        phone.press(Phone.FIVE);
        // One of item 1 costs 50 of the starting 1000.
        assertEquals(950, (int) phone.get("gold"));
        assertEquals(1, counts(phone)[1]);
        for (int i = 0; i < 8; i++) {
            phone.press(Phone.FIVE);
        }
        // Nine in all; item 1 has then left the list, so item 2 is first, and a tenth cannot be
        // bought.
        assertEquals(9, counts(phone)[1]);
        assertEquals(2, ((int[]) phone.get("visibleItems"))[0]);
        // With 50 gold, item 2 is refused with a message and neither gold nor count changes.
        phone.set("gold", 50);
        phone.press(Phone.FIVE);
        assertEquals("金额不足", phone.message());
        assertEquals(50, (int) phone.get("gold"));
        assertEquals(0, counts(phone)[2]);
    }

    @Test
    public void sellingAnItemPaysHalfItsPrice() {
        Phone phone = Phone.start().newGame();
        // Buys item 1, then goes to the sell list at 2020.
        phone.press(Phone.DOWN, Phone.FIVE, Phone.FIVE, Phone.FIVE, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIVE);
        assertEquals(2020, phone.game.state);
        phone.press(Phone.FIVE);
        // Selling pays 25, half the 50 it cost, and the empty list shows nothing.
        assertEquals(950 + 25, (int) phone.get("gold"));
        assertEquals(0, counts(phone)[1]);
        assertEquals(0, ((int[]) phone.get("visibleItems")).length);
    }

    @Test
    public void equipmentListsTheClassTierAndSwapsWithTheItemWorn() {
        Phone phone = Phone.start().newGame();
        // Weapons 10 and 11 are listed, but 20 is not; armor 40 is listed.
        counts(phone)[10] = 1;
        counts(phone)[11] = 1;
        counts(phone)[20] = 1;
        counts(phone)[40] = 1;
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIVE);
        assertEquals(4000, phone.game.state);
        // FIVE on the equipment menu picks the unit at 4500, then its weapon list at 4010.
        phone.press(Phone.FIVE);
        assertEquals(4500, phone.game.state);
        phone.press(Phone.FIVE);
        assertEquals(4010, phone.game.state);
        assertArrayEquals(new int[] {10, 11}, (int[]) phone.get("visibleItems"));
        phone.press(Phone.FIVE);
        assertEquals(10, phone.unit(0).weapon);
        // The iron sword adds 2 to stat 2, the attack of 33.
        assertEquals(33 + 2, (int) phone.call("getUnitStat", 0, 2));
        assertEquals("装备 铁剑", phone.message());
        // Equipping 11 over 10 returns 10 to the bag and takes 11 out.
        phone.press(Phone.FIVE);
        assertEquals(11, phone.unit(0).weapon);
        assertEquals("装备 精刚剑", phone.message());
        assertEquals(1, counts(phone)[10]);
        assertEquals(0, counts(phone)[11]);
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIVE);
        assertEquals(4020, phone.game.state);
        assertArrayEquals(new int[] {40}, (int[]) phone.get("visibleItems"));
        phone.press(Phone.FIVE);
        assertEquals(40, phone.unit(0).armor);
        assertEquals(17 + 2, (int) phone.call("getUnitStat", 0, 3));
        // Waits for the equip message to clear before the next keys.
        phone.message();
        // The third entry takes off both items and returns them to the bag.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIVE);
        assertEquals(0, phone.unit(0).weapon);
        assertEquals(0, phone.unit(0).armor);
        assertEquals(1, counts(phone)[11]);
        assertEquals(1, counts(phone)[40]);
    }

    @Test
    public void aSavedGameLoadsFromTheTitleAndWithoutOneANewGameStarts() {
        Phone phone = Phone.start();
        // Loading with no save starts a new game at chapter 1 with 1000 gold.
        phone.press(Phone.DOWN, Phone.FIVE);
        phone.waitFor(1600);
        assertEquals(1, (int) phone.get("chapter"));
        assertEquals(1000, (int) phone.get("gold"));
        phone.press(Phone.FIVE, Phone.FIVE, Phone.FIVE);
        phone.waitFor(3000);
        phone.set("chapter", 2);
        phone.set("gold", 777);
        counts(phone)[3] = 4;
        phone.unit(2).exp = (3 << 8) + 45;
        phone.unit(2).weapon = 21;
        phone.unit(2).armor = 42;
        // The keys reach the save entry, opening the save screen at 5000.
        phone.press(Phone.UP, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIVE);
        assertEquals(5000, phone.game.state);
        phone.press(Phone.FIVE);
        assertEquals("保存成功", phone.message());
        // Back to the title, which shows item counts cleared before loading.
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.FIVE);
        assertEquals(51, phone.game.state);
        assertEquals(0, counts(phone)[3]);
        // FIVE loads the save, restoring chapter, gold, items and unit 2's exp and gear.
        phone.press(Phone.FIVE);
        phone.waitFor(1600);
        assertEquals(2, (int) phone.get("chapter"));
        assertEquals(777, (int) phone.get("gold"));
        assertEquals(4, counts(phone)[3]);
        assertEquals((3 << 8) + 45, phone.unit(2).exp);
        assertEquals(21, phone.unit(2).weapon);
        assertEquals(42, phone.unit(2).armor);
    }

    @Test
    public void pauseMenuContinuesHelpsRestartsAndQuits() {
        Phone phone = Phone.start().newGame().battle();
        // The left soft key opens the pause menu at 1700; FIVE continues at phase 50.
        phone.press(Phone.RIGHT);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1700, phone.game.state);
        phone.press(Phone.FIVE);
        assertEquals(300, phone.game.state);
        assertEquals(50, (int) phone.get("phase"));
        // The third entry shows help at 60; the right soft key comes back.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIVE);
        assertEquals(60, phone.game.state);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(300, phone.game.state);
        // The second entry returns to the title, and the last entry, reached by UP, quits.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIVE);
        assertEquals(51, phone.game.state);
        phone.newGame().battle();
        phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIVE);
        assertEnded(phone);
    }

    @Test
    public void titleExitEndsTheGameAndThePreparationMenuAsksBeforeGoingBack() {
        Phone phone = Phone.start().newGame();
        // The right soft key asks at 6000; DOWN and the left soft key say no, staying at 3000.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(6000, phone.game.state);
        phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(3000, phone.game.state);
        phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        assertEquals(51, phone.game.state);
        // UP from entry 0 wraps to the last title entry, which ends the game.
        phone.press(Phone.UP, Phone.FIVE);
        assertEnded(phone);
    }

    private static int[] counts(Phone phone) {
        return phone.get("itemCounts");
    }

    private static void assertEnded(Phone phone) {
        // Polls for up to five seconds until the bridge no longer holds this MIDlet, then checks
        // the quit flag was set and the MIDlet has gone.
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == phone.midlet && System.currentTimeMillis() < end) {
            Phone.pause(20);
        }
        assertTrue(phone.game.quit);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
