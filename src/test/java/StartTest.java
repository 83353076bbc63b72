/*
 * Boots the phone and walks through the opening screens: the StatUpgradeScreen, the language
 * overlay where DOWN and FIRE choose an entry, back to the screen with its soft-key labels
 * checked, then FIRE into the tutorial intro.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLanguageMenuPressAKeyThenTutorialIntro() throws Exception {
        Phone phone = Phone.start();
        phone.waitForScreen(StatUpgradeScreen.class, 46);
        phone.paint();
        phone.waitFor("the language menu", 6000, () -> phone.overlay() == 13);
        phone.paint();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(StatUpgradeScreen.class, 1);
        assertEquals("Resume", phone.rightLabel());
        phone.paint();
        phone.press(Phone.FIRE);
        phone.waitFor("the tutorial intro", 3000, () -> phone.overlay() == 20);
        phone.paint();
        assertEquals("Menu", phone.leftLabel());
        assertEquals("Play", phone.rightLabel());
    }
}
