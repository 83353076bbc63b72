/*
 * Drives the about overlay from the menu: the entry five steps down opens overlay 5. The overlay
 * must report the jad's version and scroll its text of more than ten lines on DOWN. The right soft
 * key then returns to the menu, overlay 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AboutTest {

    @Test
    public void aboutScrollsItsTextAndShowsTheVersionOfTheJad() throws Exception {
        Phone phone = Phone.english();
        phone.menu();
        phone.press(Phone.DOWN, 5);
        phone.press(Phone.FIRE);
        phone.waitFor("about", 3000, () -> phone.overlay() == 5);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("1.0.0", midlet.getAppProperty("MIDlet-Version"));
        assertTrue(phone.canvas.lineCount > 10);
        phone.press(Phone.DOWN);
        assertTrue((Integer) Phone.get(phone.canvas, "scrollOffset") > 0);
        // Paints once after the scroll, so the drawing runs with an offset above zero.
        phone.paint();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the menu", 3000, () -> phone.overlay() == 1);
    }
}
