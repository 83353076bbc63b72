/*
 * Starts the game with the MoreGames_Impl attribute, which turns on the more-games item. It opens
 * items 1 to 7 in turn, checks the overlay each one shows and that its text starts unscrolled, and
 * leaves each by Right soft. A last DOWN and FIRE choose the item after them, which leads to the
 * tutorial's intro.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    // each item opens its screen, and Back or No come back to the menu
    @Test
    public void everyItemOpensItsScreenMoreGamesToo() throws Exception {
        Phone phone = Phone.english("MoreGames_Impl: wap");
        phone.menu();
        assertTrue(phone.canvas.hasMoreGames());
        // Indexed by the menu cursor; entry 0 is never read because the loop starts at 1, and
        // items 1 and 2 both open overlay 10.
        int[] opens = {-1, 10, 10, 3, 4, 5, 12, 6};
        for (int item = 1; item < opens.length; item++) {
            phone.press(Phone.DOWN);
            assertEquals(item, phone.canvas.menuCursor);
            phone.press(Phone.FIRE);
            final int overlay = opens[item];
            phone.waitFor("item " + item, 3000, () -> phone.overlay() == overlay);
            // a text shorter than its page stays at its top
            assertEquals(0, Phone.get(phone.canvas, "scrollOffset"));
            phone.paint();
            phone.press(Phone.RIGHT_SOFT);
            phone.waitFor("the menu again", 3000, () -> phone.overlay() == 1);
        }
        assertEquals("More games are waiting for you on the web site of the makers of this game.", phone.canvas.moreGamesLabel);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor("the tutorial intro again, by Continue", 3000, () -> phone.overlay() == 20);
    }
}
