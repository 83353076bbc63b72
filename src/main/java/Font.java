import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// The game's text font. Its glyph images are missing art, so the glyphs come from
// the device font, at the style, size and colour that the font's resource names.
// A device glyph's advance holds the spacing already, so a glyph is that much narrower,
// and the room the device font keeps above its capitals is left out of the height.
public final class Font {

    // the font for glyphs this one lacks; the device font lacks none
    public Font fallback;
    public int height;
    // pixels between two glyphs
    public int spacing;
    private javax.microedition.lcdui.Font face;
    // pixels above the capitals
    private int top;
    private int colour;
    // shows letters as capitals
    private boolean capitals;

    public static final Font load(TextTable table, int id, int spacing) {
        return load(table, id, spacing, false);
    }

    public static final Font load(TextTable table, int id, int spacing, boolean capitals) {
        Font font = new Font();
        font.spacing = spacing;
        font.capitals = capitals;
        font.colour = 0xffffff;
        font.face = javax.microedition.lcdui.Font.getDefaultFont();
        // The resource holds style, size and colour as text numbers; if reading throws
        // IOException, the default face stays.
        try {
            InputStream in = table.getBytes(id);
            int style = TextTable.readInt(in);
            int size = TextTable.readInt(in);
            font.colour = TextTable.readInt(in);
            in.close();
            font.face = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
        } catch (IOException e) {
        }
        // For example, baseline 13 and cell height 16 give top 39 / 10 = 3 and height 13.
        font.top = font.face.getBaselinePosition() * 3 / 10;
        font.height = font.face.getHeight() - font.top;
        return font;
    }

    private char shown(char c) {
        return this.capitals ? Character.toUpperCase(c) : c;
    }

    public final int charWidth(char c) {
        // The device advance already holds the spacing; measure and drawChars add it back.
        return this.face.charWidth(this.shown(c)) - this.spacing;
    }

    public final int stringWidth(String s) {
        return this.measure(s.toCharArray(), 0, s.length());
    }

    // width of the chars up to len or the first '\0'
    public final int measure(char[] chars, int off, int len) {
        int width = 0;
        // A '\0' ends the text early, so zero-padded buffers measure only their letters.
        for (int i = off; i < off + len && chars[i] != '\0'; i++) {
            width += this.charWidth(chars[i]) + this.spacing;
        }
        // The spacing after the last glyph is dropped. With spacing 1 and advances 6 and 5:
        // (5+1)+(4+1)-1 = 10.
        return width > 0 ? width - this.spacing : 0;
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        this.drawChars(g, s.toCharArray(), 0, s.length(), x, y, anchor);
    }

    // draws the chars up to len or the first '\0' at the Graphics anchor
    public final void drawChars(Graphics g, char[] chars, int off, int len, int x, int y, int anchor) {
        int width = this.measure(chars, off, len);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.height;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= this.face.getBaselinePosition() - this.top;
        }
        // The device draws from the top of its cell, so moving up by top puts the capitals at y.
        // With BASELINE the two shifts add up to the whole baseline position.
        y -= this.top;
        // The caller's colour is put back afterwards; the font set here is not.
        int previous = g.getColor();
        g.setColor(this.colour);
        g.setFont(this.face);
        for (int i = off; i < off + len && chars[i] != '\0'; i++) {
            char c = this.shown(chars[i]);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            // Steps by the device advance, which is charWidth plus spacing, the same as measure
            // counts.
            x += this.face.charWidth(c);
        }
        g.setColor(previous);
    }
}
