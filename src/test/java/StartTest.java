/*
 * Checks the game's start: the title menu after the logos, the help pages, and a new game's
 * chapter 1 story leading to the preparation menu at 3000.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The start and title menu, help, and a new game up to the preparation menu. */
public class StartTest {

    @Test
    public void startShowsTheLogosThenTheTitleWhoseEntriesCycle() {
        Phone phone = Phone.start();
        assertEquals(0, (int) phone.get("titleEntry"));
        // UP from entry 0 wraps to 3 and two DOWNs from 3 wrap to 1, so the title has four
        // entries.
        phone.press(Phone.UP);
        assertEquals(3, (int) phone.get("titleEntry"));
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(1, (int) phone.get("titleEntry"));
    }

    @Test
    public void helpTurnsItsFivePagesAndGoesBackToTheTitle() {
        Phone phone = Phone.start();
        // The third entry opens help at 60; its five pages wrap the same way.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIVE);
        assertEquals(60, phone.game.state);
        phone.press(Phone.UP);
        assertEquals(4, (int) phone.get("helpPage"));
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(1, (int) phone.get("helpPage"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(51, phone.game.state);
    }

    @Test
    public void newGameTellsTheChapterOneStoryThenOpensThePreparationMenu() {
        Phone phone = Phone.start();
        phone.press(Phone.FIVE);
        phone.waitFor(1600);
        assertEquals(1, (int) phone.get("chapter"));
        // During the story, state is 1600 while phase is 300.
        assertEquals(300, (int) phone.get("phase"));
        phone.press(Phone.FIVE, Phone.FIVE, Phone.FIVE);
        phone.waitFor(3000);
    }
}
