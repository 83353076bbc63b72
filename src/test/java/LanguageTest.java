/*
 * Starts the game once per language, picks it by its place in the language menu, and checks the
 * words shown on the soft keys and for help. The three arrays share one index, so index 1 is the
 * English that Phone.english picks with one DOWN press.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void eachLanguageTurnsTheSoftKeysMenusAndHelp() throws Exception {
        String[] resume = {"Weiter", "Resume", "Seguir", "Reprendre", "Riprendi"};
        String[] menu = {"Menü", "Menu", "Menú", "Menu", "Menu"};
        String[] help = {"Hilfe", "Help", "Ayuda", "Aide", "Aiuto"};
        for (int language = 0; language < 5; language++) {
            final Phone phone = Phone.start();
            phone.waitFor("the language menu", 8000, () -> phone.overlay() == 13);
            phone.press(Phone.DOWN, language);
            phone.press(Phone.FIRE);
            phone.waitForScreen(StatUpgradeScreen.class, 1);
            assertEquals(resume[language], phone.rightLabel());
            phone.press(Phone.FIRE);
            phone.waitFor("the tutorial intro", 3000, () -> phone.overlay() == 20);
            assertEquals(menu[language], phone.leftLabel());
            assertEquals(help[language], phone.canvas.getString(10));
            // Ends the MIDlet so that the next Phone.start, which waits for a canvas other than
            // the last one, finds a new game.
            phone.stop();
        }
    }
}
