/*
 * Opens the help menu from the main menu and goes through its four topics, each shown as overlay
 * 15 + topic, checking that each scrolls down to a fixed bottom and back to the top. The item
 * after the topics asks whether to start the tutorial: No returns to the help menu, and Yes shows
 * the tutorial's intro, whose Right soft starts the tutorial's GameScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void topicsScrollAndTheTutorialItemAsksThenStartsIt() throws Exception {
        Phone phone = Phone.english();
        phone.menu();
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.FIRE);
        phone.waitFor("the help menu", 3000, () -> phone.overlay() == 4);
        for (int topic = 0; topic < 4; topic++) {
            phone.press(Phone.FIRE);
            final int overlay = 15 + topic;
            phone.waitFor("topic " + topic, 3000, () -> phone.overlay() == overlay);
            assertTrue(phone.canvas.lineCount > 10);
            phone.press(Phone.DOWN);
            int scrolled = (Integer) Phone.get(phone.canvas, "scrollOffset");
            assertTrue(scrolled > 0);
            phone.press(Phone.DOWN, 20);
            int bottom = (Integer) Phone.get(phone.canvas, "scrollOffset");
            // The bottom is 10 per line for all lines but two, less 94; 20 lines, for example,
            // give 10 * 18 - 94 = 86. Twenty presses must reach it and go no further.
            assertEquals(10 * (phone.canvas.lineCount - 2) - 94, bottom);
            phone.press(Phone.UP, 30);
            // Thirty UP presses are more than the downs, so the offset stops at zero.
            assertEquals(0, Phone.get(phone.canvas, "scrollOffset"));
            phone.paint();
            phone.press(Phone.RIGHT_SOFT);
            phone.waitFor("the help menu again", 3000, () -> phone.overlay() == 4);
            // Moves to the next topic once the help menu is back; after the fourth topic this
            // lands on the tutorial item.
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitFor("the tutorial question", 3000, () -> phone.overlay() == 19);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the help menu, by No", 3000, () -> phone.overlay() == 4);
        phone.press(Phone.FIRE);
        phone.waitFor("the tutorial question", 3000, () -> phone.overlay() == 19);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the tutorial intro", 3000, () -> phone.overlay() == 20);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(GameScreen.class, 21);
        assertTrue(phone.canvas.isTutorialMode());
    }
}
