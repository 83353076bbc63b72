/*
 * Turns music and vibration off through the options, opened by the fourth main-menu item, and
 * checks that both are still off after a restart. Both static fields are set back to true between
 * the runs, so the off seen after the restart must come from what the game saved. A single FIRE on
 * the first option then turns music on again.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void musicAndVibrationOffAreKeptAfterARestart() throws Exception {
        Phone phone = Phone.english();
        options(phone);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertFalse(BoxingCanvas.musicOn);
        assertFalse(BoxingCanvas.vibrateOn);
        phone.stop();
        BoxingCanvas.musicOn = true;
        BoxingCanvas.vibrateOn = true;

        phone = Phone.english();
        assertFalse(BoxingCanvas.musicOn);
        assertFalse(BoxingCanvas.vibrateOn);
        options(phone);
        phone.press(Phone.FIRE);
        assertTrue(BoxingCanvas.musicOn);
    }

    private static void options(final Phone phone) throws Exception {
        phone.menu();
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        phone.waitFor("the options", 3000, () -> phone.overlay() == 3);
    }
}
