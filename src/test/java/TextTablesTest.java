import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextTablesTest {

    // the texts the screens show, by id
    private static final int[][] SHOWN = {
            {0, 15}, {19, 26}, {32, 45}, {47, 48}, {51, 56}, {58, 62}, {66, 92}, {94, 104}, {106, 108}, {110, 112},
            {114, 117}, {119, 124}, {126, 139}, {145, 157}, {159, 164}};

    // every language has each text shown, and the texts fit their places on the screen
    @Test
    public void everyLanguageHasEveryTextAndItFits() throws Exception {
        Phone phone = Phone.start();
        BoxingCanvas canvas = phone.canvas;
        int[] hints = {104, 87, 89, 88, 90, 94, 96, 95, 97, 91, 92, 98, 99, 100, 101, 102, 103, 106, 107};
        for (int language = 0; language < 5; language++) {
            assertTrue(canvas.loadLocale(language));
            for (int[] range : SHOWN) {
                // Both ends of each range are included.
                for (int id = range[0]; id <= range[1]; id++) {
                    // The text is trimmed, so one of spaces only counts as missing.
                    assertTrue(language + ": " + id, canvas.getString(id).trim().length() > 0);
                }
            }
            // the tutorial's hints in four rows of the fight's heads-up display
            for (int id : hints) {
                // Rows wrap at the screen width less 8, the same limit each row is measured
                // against below.
                int rows = canvas.layoutText(id, canvas.smallFont, canvas.getWidth() - 8);
                assertTrue(language + ": " + id, rows <= 4);
                // The wrapped rows are read from the canvas field by name.
                char[][] lines = (char[][]) Phone.get(canvas, "wrappedLines");
                for (int row = 0; row < rows; row++) {
                    assertTrue(language + ": " + id, canvas.smallFont.measure(lines[row], 0, 58) <= canvas.getWidth() - 8);
                }
            }
            // menu items in their dialog, soft keys in half the bar, abilities before their arrows
            fits(canvas, language, 7, 13, 94);
            fits(canvas, language, 160, 164, 94);
            fits(canvas, language, 72, 83, 80);
            fits(canvas, language, 22, 26, 53);
            fits(canvas, language, 66, 71, 88);
        }
    }

    /**
     * The first and last ids are both checked, and each width is in pixels of the small font, with
     * the limit itself allowed.
     */
    private static void fits(BoxingCanvas canvas, int language, int first, int last, int width) {
        for (int id = first; id <= last; id++) {
            assertTrue(language + ": " + id, canvas.smallFont.stringWidth(canvas.getString(id)) <= width);
        }
    }
}
