import javax.microedition.lcdui.Graphics;

// Plays one of the sprite sheet's animations: the arrows, buttons and effects of
// the menus, and the boxers' moves.
public final class ScrollArrow {

    // animation playing, -1 for none
    public int code;
    // index of the frame shown
    public int value;
    // true while the animation runs; a looping one runs until another is queued
    public boolean busy;
    // set on the computer's boxer; its animations play like the player's
    public boolean instant;
    private SpriteSheet sheet;
    // draws the mirrored copy of the images
    private boolean flipped;
    private boolean loop;
    // milliseconds spent on the frame shown
    private int time;

    public ScrollArrow(SpriteSheet sheet, boolean flipped) {
        this.sheet = sheet;
        this.flipped = flipped;
        this.code = -1;
    }

    // starts animation id; unless restart is set, one that already plays id runs on
    public final void queue(int id, boolean restart, boolean loop) {
        // A busy animation of the same id keeps its frame and time unless restart is set.
        if (!restart && this.code == id && this.busy) {
            return;
        }
        this.code = id;
        this.value = 0;
        this.time = 0;
        this.loop = loop;
        // An animation with no frames is never busy, so tick does nothing for it.
        this.busy = this.sheet.frameCount(id) > 0;
    }

    public final void tick(int ms) {
        if (!this.busy) {
            return;
        }
        this.time += ms;
        int length;
        // A long tick can pass several frames. With 100 ms frames and 250 ms, it moves two frames
        // on and keeps 50 ms. frameTime is at least 1, so the loop ends.
        while (this.time >= (length = this.sheet.frameTime(this.code, this.value))) {
            this.time -= length;
            if (this.value + 1 < this.sheet.frameCount(this.code)) {
                this.value++;
            } else if (this.loop) {
                this.value = 0;
            } else {
                // A finished animation stays on its last frame, which draw keeps showing.
                this.time = 0;
                this.busy = false;
                return;
            }
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.code != -1) {
            this.sheet.drawFrame(g, this.code, this.value, x, y, this.flipped);
        }
    }
}
