/*
 * Walks the main menu to its quit item, answers No and then Yes to the quit question, and checks
 * that Yes ends the MIDlet and writes the "gamedata" record store. The store is deleted just
 * before Yes, so finding it afterwards shows that the exit itself saved it. Without the
 * MoreGames_Impl attribute, six DOWN presses reach that item.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void noGoesBackAndYesSavesAndEnds() throws Exception {
        Phone phone = Phone.english();
        phone.menu();
        assertFalse(phone.canvas.hasMoreGames());
        phone.press(Phone.DOWN, 6);
        phone.press(Phone.FIRE);
        phone.waitFor("the quit question", 3000, () -> phone.overlay() == 6);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the menu", 3000, () -> phone.overlay() == 1);
        phone.press(Phone.FIRE);
        phone.waitFor("the quit question", 3000, () -> phone.overlay() == 6);
        RecordStore.deleteRecordStore("gamedata");
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof BoxingMIDlet));
        boolean saved = false;
        for (String store : RecordStore.listRecordStores()) {
            saved |= store.equals("gamedata");
        }
        assertTrue(saved);
        // what it saved loads again, the boxer still without a name
        assertTrue(phone.canvas.loadCareer());
    }
}
