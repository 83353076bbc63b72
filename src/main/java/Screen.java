import javax.microedition.lcdui.Graphics;

// A screen of the game. The canvas drives the current one through these members:
// it loads on a thread of its own while the canvas draws the loading bar, then
// takes keys, time and paint calls.
public abstract class Screen implements Runnable {

    public BoxingCanvas canvas;
    public int state;
    // loading progress; the canvas draws it until loaded is set
    public int loadStep;
    public boolean loaded;
    // milliseconds spent in the current state
    public long elapsed;
    // state to enter once loaded, -1 for none
    private int startState;

    public Screen(BoxingCanvas canvas) {
        this.canvas = canvas;
        this.startState = -1;
    }

    public abstract void load();

    public abstract void setState(int state);

    public abstract void paint(Graphics g);

    public abstract void update(long delta);

    public abstract void onKey(int held, int action);

    // the application is being paused
    public abstract void pause();

    public abstract void refresh();

    // frees what the screen loaded, when the canvas leaves it
    public abstract void release();

    // loads the screen on a thread of its own, then enters the given state (-1: none)
    public final void start(int state) {
        this.startState = state;
        // Loading runs off the canvas thread, so the canvas keeps drawing the bar meanwhile.
        new Thread(this).start();
    }

    public final void run() {
        this.load();
        // The state is entered only if load set loaded; otherwise resume loads again and enters it
        // then.
        if (this.loaded && this.startState != -1) {
            this.setState(this.startState);
        }
    }

    // a pause cut the loading short: the bar starts again
    public final void unload() {
        this.loadStep = 0;
    }

    // loads again what a pause cut short
    public final void resume() {
        if (!this.loaded) {
            // Uses the state given to the last start.
            this.start(this.startState);
        }
    }
}
