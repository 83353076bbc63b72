import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The game's images and what is drawn from them. A sprite is a list of frames, each a
// region of an image with an anchor point; an animation is a list of sprite frames
// with their times. Palettes (ids 1000..) are lists of colours that recolour the images:
// a colour table does it as an image is loaded, setPalette as the boxers are drawn.
public final class SpriteSheet {

    /**
     * Sprite, animation and image ids, and palette ids less 1000, must be below this.
     */
    private static final int IDS = 256;

    // per sprite: image, x, y, width, height, anchor x, anchor y of each frame
    private int[][] frames;
    // per animation: sprite, frame, milliseconds of each frame
    private int[][] animations;
    // image id * 2, + 1 for the mirrored copy
    private Image[] images;
    private int[] colours;
    private int[] paletteOffset;
    private int[] paletteSize;
    // colour families that colour tables pick from
    private int[][] families;
    // the images as drawn with another palette, by image key * 1024 + palette
    private Hashtable variants;
    private int paletteBase;
    private int paletteShown;
    private int paletteLength;
    // images loaded since the colour table was set
    private Vector pending;

    // loads and creates mirrored copies: the opponent faces the other way
    public boolean flipped;
    // colour table for what is loaded next, five ints an entry: palette, shades,
    // colour, family, unused; no shades leaves the palette as it is
    public int[] colourMap;

    public SpriteSheet() {
        this.frames = new int[IDS][];
        this.animations = new int[IDS][];
        this.images = new Image[IDS * 2];
        this.paletteOffset = new int[IDS];
        this.paletteSize = new int[IDS];
        this.variants = new Hashtable();
        this.pending = new Vector();
    }

    // sprites: id, frame count, then image, x, y, width, height, anchor x, anchor y a frame
    public final void load(InputStream in) {
        try {
            int id;
            // Sprites are read until the stream ends.
            while ((id = TextTable.readInt(in)) != Integer.MIN_VALUE) {
                // Seven ints a frame.
                this.frames[id] = readInts(in, TextTable.readInt(in) * 7);
            }
            in.close();
        } catch (IOException e) {
        }
    }

    // animations: count, then id, frame count, and sprite, frame, milliseconds a frame;
    // palettes: count, then id, colour count and the colours;
    // colour families: count, then colour count and the colours
    public final void loadSecondary(InputStream in) {
        try {
            for (int i = TextTable.readInt(in); i > 0; i--) {
                int id = TextTable.readInt(in);
                this.animations[id] = readInts(in, TextTable.readInt(in) * 3);
            }
            int count = TextTable.readInt(in);
            int[][] palettes = new int[count][];
            int total = 0;
            for (int i = 0; i < count; i++) {
                // Palette 1000 is kept at slot 0 of the offset and size tables.
                int id = TextTable.readInt(in) - 1000;
                palettes[i] = readInts(in, TextTable.readInt(in));
                // Offsets add up the sizes before. Palettes of 4 and 6 colours sit at 0 and 4, 10
                // colours in all.
                this.paletteOffset[id] = total;
                this.paletteSize[id] = palettes[i].length;
                total += palettes[i].length;
            }
            this.colours = new int[total];
            // All palettes go end to end into one array, at the offsets just recorded.
            for (int i = 0, offset = 0; i < count; offset += palettes[i++].length) {
                System.arraycopy(palettes[i], 0, this.colours, offset, palettes[i].length);
            }
            this.families = new int[TextTable.readInt(in)][];
            for (int i = 0; i < this.families.length; i++) {
                this.families[i] = readInts(in, TextTable.readInt(in));
            }
            in.close();
        } catch (IOException e) {
        }
    }

    private static int[] readInts(InputStream in, int count) throws IOException {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = TextTable.readInt(in);
        }
        return values;
    }

    public final void loadSpriteFrom(TextTable table, int id) {
        try {
            InputStream in = table.getBytes(id);
            Image image = Image.createImage(in);
            in.close();
            if (this.flipped) {
                image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
            }
            int key = id * 2 + (this.flipped ? 1 : 0);
            // Cached recoloured copies of the image it replaces would otherwise still be drawn.
            this.dropVariants(key);
            this.images[key] = image;
            // Only while a colour table is set; rebuild recolours these and empties the list.
            if (this.colourMap != null) {
                this.pending.addElement(new Integer(key));
            }
        } catch (IOException e) {
        }
    }

    // frees the image, or its mirrored copy while flipped is set
    public final void unloadSprite(int id) {
        int key = id * 2 + (this.flipped ? 1 : 0);
        this.dropVariants(key);
        this.images[key] = null;
    }

    public final void clear() {
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }
        this.variants.clear();
        this.pending.removeAllElements();
        // With the shown palette equal to the base, image() returns images unchanged.
        this.paletteShown = this.paletteBase;
    }

    private void dropVariants(int key) {
        // Variants are keyed by colour offset; offsets below 1024 keep the keys of two images
        // apart.
        for (int palette = 0; palette < this.colours.length; palette++) {
            this.variants.remove(new Integer(key * 1024 + palette));
        }
    }

    // applies the colour table to the images loaded since it was set
    public final void rebuild() {
        if (this.colourMap == null) {
            return;
        }
        int count = 0;
        for (int i = 0; i < this.colourMap.length; i += 5) {
            if (this.colourMap[i + 1] > 0) {
                count += this.sizeOf(this.colourMap[i]);
            }
        }
        int[] from = new int[count];
        int[] to = new int[count];
        int n = 0;
        for (int i = 0; i < this.colourMap.length; i += 5) {
            int shades = this.colourMap[i + 1];
            if (shades > 0) {
                // The colour field picks a colour of the family named by the family field.
                int base = this.families[this.colourMap[i + 3]][this.colourMap[i + 2]];
                int offset = this.indexOf(this.colourMap[i]);
                for (int j = 0; j < this.sizeOf(this.colourMap[i]); j++, n++) {
                    from[n] = this.colours[offset + j];
                    // The first colour gets the full base and each later one a smaller share. With
                    // 4 shades and base 0x804020: 0x804020, then 3/4 of each channel, 0x603018.
                    to[n] = shade(base, shades - j, shades);
                }
            }
        }
        for (int i = 0; i < this.pending.size(); i++) {
            int key = ((Integer) this.pending.elementAt(i)).intValue();
            // Images unloaded since they were queued are skipped.
            if (this.images[key] != null) {
                this.images[key] = recolour(this.images[key], from, to);
            }
        }
        // Emptied so the same images are not recoloured twice.
        this.pending.removeAllElements();
    }

    // drops the colour table
    public final void flush() {
        this.colourMap = null;
        this.pending.removeAllElements();
    }

    /**
     * Each channel is scaled by part / whole, rounding down.
     */
    private static int shade(int rgb, int part, int whole) {
        int r = (rgb >> 16 & 0xff) * part / whole;
        int g = (rgb >> 8 & 0xff) * part / whole;
        int b = (rgb & 0xff) * part / whole;
        return r << 16 | g << 8 | b;
    }

    // the image with each colour of from replaced by the one of to; itself if none is in it
    private static Image recolour(Image image, int[] from, int[] to) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        boolean changed = false;
        for (int p = 0; p < pixels.length; p++) {
            // Only RGB is compared and alpha is kept; the first match in from wins.
            int rgb = pixels[p] & 0xffffff;
            for (int i = 0; i < from.length; i++) {
                if (rgb == from[i]) {
                    pixels[p] = pixels[p] & 0xff000000 | to[i];
                    changed = true;
                    break;
                }
            }
        }
        // The new image keeps the alpha of the pixels.
        return changed ? Image.createRGBImage(pixels, width, height, true) : image;
    }

    public final ScrollArrow createSprite() {
        return new ScrollArrow(this, this.flipped);
    }

    // a palette's place among the colours
    public final int indexOf(int paletteId) {
        return this.paletteOffset[paletteId - 1000];
    }

    public final int sizeOf(int paletteId) {
        return this.paletteSize[paletteId - 1000];
    }

    // the boxers are drawn with the colours of palette in place of those of base
    public final void setPalette(int base, int palette, int size) {
        // base and palette are places among the colours, as indexOf gives; size is the number of
        // colours swapped.
        this.paletteBase = base;
        this.paletteShown = palette;
        this.paletteLength = size;
    }

    private Image image(int key) {
        Image image = this.images[key];
        // No recolouring while the base palette is shown.
        if (image == null || this.paletteShown == this.paletteBase) {
            return image;
        }
        // Each image is recoloured once per palette, then taken from the cache.
        Integer variantKey = new Integer(key * 1024 + this.paletteShown);
        Image variant = (Image) this.variants.get(variantKey);
        if (variant == null) {
            int[] from = new int[this.paletteLength];
            int[] to = new int[this.paletteLength];
            System.arraycopy(this.colours, this.paletteBase, from, 0, this.paletteLength);
            System.arraycopy(this.colours, this.paletteShown, to, 0, this.paletteLength);
            variant = recolour(image, from, to);
            this.variants.put(variantKey, variant);
        }
        return variant;
    }

    public final int spriteWidth(int id, int frame) {
        return this.frames[id] == null ? 0 : this.frames[id][frame * 7 + 3];
    }

    public final int spriteHeight(int id, int frame) {
        return this.frames[id] == null ? 0 : this.frames[id][frame * 7 + 4];
    }

    // draws a frame at its anchor, from the mirrored copy of its image if mirrored;
    // throws NullPointerException while the image is not loaded
    public final void drawSprite(Graphics g, int id, int frame, int x, int y, boolean flipX, boolean mirrored) {
        int[] f = this.frames[id];
        int at = frame * 7;
        // A frame past the sprite's list draws nothing.
        if (f == null || at >= f.length) {
            return;
        }
        Image image = this.image(f[at] * 2 + (mirrored ? 1 : 0));
        int left = f[at + 1];
        int width = f[at + 3];
        int anchorX = f[at + 5];
        if (mirrored) {
            // The mirrored copy holds the region at the other side. For an image 100 wide, a
            // region 20 wide at 10 lies at 70, and anchor 5 becomes 15.
            left = image.getWidth() - left - width;
            anchorX = width - anchorX;
        }
        if (flipX) {
            // drawRegion mirrors the region too, so the anchor flips again. Mirrored and flipX
            // together give back the first anchor.
            anchorX = width - anchorX;
        }
        // Moved by the anchor so that (x, y) is the frame's anchor point.
        g.drawRegion(image, left, f[at + 2], width, f[at + 4], flipX ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x - anchorX, y - f[at + 6], Graphics.TOP | Graphics.LEFT);
    }

    // drawSprite within the Graphics clip, as drawRegion always keeps to it
    public final void paintSpriteClipped(Graphics g, int id, int frame, int x, int y, boolean flipX, boolean mirrored,
            boolean clipped) {
        this.drawSprite(g, id, frame, x, y, flipX, mirrored);
    }

    final int frameCount(int animation) {
        // Three ints a frame.
        return this.animations[animation] == null ? 0 : this.animations[animation].length / 3;
    }

    final int frameTime(int animation, int index) {
        // At least 1 ms, so tick's loop always ends.
        return Math.max(1, this.animations[animation][index * 3 + 2]);
    }

    final void drawFrame(Graphics g, int animation, int index, int x, int y, boolean mirrored) {
        int[] a = this.animations[animation];
        if (a != null) {
            this.drawSprite(g, a[index * 3], a[index * 3 + 1], x, y, false, mirrored);
        }
    }
}
