import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteSheetTest {

    private static int pixel(SpriteSheet sheet, int id, boolean mirrored, int x, int y) {
        // The screen is cleared to black, so a pixel the sprite does not cover reads 0.
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        sheet.drawSprite(g, id, 0, 80, 100, false, mirrored);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so that only the colour is compared.
        return rgb[0] & 0xffffff;
    }

    // a colour table recolours what is loaded; setPalette the boxers as they are
    // drawn; the mirrored copy faces the other way from the same anchor
    @Test
    public void coloursPalettesAndMirroredCopies() throws Exception {
        Phone phone = Phone.start();
        SpriteSheet sheet = phone.canvas.spriteSheet;
        TextTable table = phone.canvas.textTable;

        // sprite 87 of image 3, standing, anchored at the feet; its head is skin of palette 1053
        sheet.loadSpriteFrom(table, 3);
        int head = pixel(sheet, 87, false, 80, 100 - 80);
        sheet.colourMap = new int[] {1053, 4, 5, 1, 0};
        // The colour map applies when the image is loaded, so it is loaded again before rebuild
        // and flush.
        sheet.loadSpriteFrom(table, 3);
        sheet.rebuild();
        sheet.flush();
        int dark = pixel(sheet, 87, false, 80, 100 - 80);
        assertNotEquals(head, dark);

        // the front glove, in the colours of palette 1057, takes those of another boxer
        int glove = pixel(sheet, 87, false, 80 + 5, 100 - 84 + 21);
        // The entries of palette 1057 take the colours of 1030, as many as 1057 holds.
        sheet.setPalette(sheet.indexOf(1057), sheet.indexOf(1030), sheet.sizeOf(1057));
        assertNotEquals(glove, pixel(sheet, 87, false, 80 + 5, 100 - 84 + 21));
        // This puts palette 1057 back so that later draws use its own colours.
        sheet.setPalette(sheet.indexOf(1057), sheet.indexOf(1057), sheet.sizeOf(1057));

        // the mirrored copy: the glove on the other side
        sheet.flipped = true;
        sheet.loadSpriteFrom(table, 3);
        sheet.flipped = false;
        // Mirrored about the anchor at x 80, the glove moves from 5 right to 5 left.
        assertEquals(glove, pixel(sheet, 87, true, 80 - 5, 100 - 84 + 21));
        assertNotEquals(glove, pixel(sheet, 87, true, 80 + 5, 100 - 84 + 21));
    }

    // unloading frees the copy of the orientation set; drawing what is not loaded
    // throws, which the boxer choice takes as the sign to load it again
    @Test
    public void unloadedCopyThrowsWhenDrawn() throws Exception {
        Phone phone = Phone.start();
        SpriteSheet sheet = phone.canvas.spriteSheet;
        sheet.loadSpriteFrom(phone.canvas.textTable, 12);
        sheet.flipped = true;
        sheet.loadSpriteFrom(phone.canvas.textTable, 12);
        // With the flag still set, only the mirrored copy is freed, so the plain one below still
        // draws.
        sheet.unloadSprite(12);
        sheet.flipped = false;
        pixel(sheet, 12, false, 0, 0);
        try {
            pixel(sheet, 12, true, 0, 0);
            fail("drawn while not loaded");
        } catch (NullPointerException e) {
        }
    }
}
