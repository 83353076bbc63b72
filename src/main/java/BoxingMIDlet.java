import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The application: shows the canvas and runs its loop on a thread of its own.
public final class BoxingMIDlet extends MIDlet {

    // the soft-key commands; the canvas draws their labels
    public static Command exitCommand;
    public static Command playCommand;
    public static Command selectCommand;
    public static Command backCommand;
    public static Command yesCommand;
    public static Command noCommand;
    public static Command menuCommand;
    public static Command pauseCommand;
    public static Command resumeCommand;
    public static Command skipCommand;
    public static Command okCommand;
    public static Command cancelCommand;

    private BoxingCanvas canvas;
    private Thread loop;

    // starts the game, or goes on after a pause: the paused loop has ended, a new one runs
    protected final void startApp() {
        if (this.canvas == null) {
            this.canvas = new BoxingCanvas(this);
            // Needs the canvas, whose strings give the labels, so it comes after the constructor.
            this.createCommands();
            Display.getDisplay(this).setCurrent(this.canvas);
        } else if (this.canvas.stopped) {
            // Waits for the paused loop to end, so two loops never run the canvas at once.
            try {
                this.loop.join();
            } catch (InterruptedException e) {
            }
            this.canvas.resumeGame();
        } else {
            // Already running: a repeated startApp starts no second loop.
            return;
        }
        this.loop = new Thread(this.canvas);
        this.loop.start();
    }

    protected final void pauseApp() {
        this.canvas.pauseGame();
    }

    // ends the application once: the canvas calls it again as its loop ends
    public final void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stopLoop();
            // Cleared before notifyDestroyed, so the canvas's own call as its loop ends finds null
            // and does nothing.
            this.canvas = null;
            this.notifyDestroyed();
        }
    }

    // the labels are texts 72..83 of the language loaded
    public final void createCommands() {
        exitCommand = new Command(this.canvas.getString(72), Command.EXIT, 1);
        playCommand = new Command(this.canvas.getString(73), Command.SCREEN, 1);
        selectCommand = new Command(this.canvas.getString(74), Command.OK, 1);
        backCommand = new Command(this.canvas.getString(75), Command.BACK, 1);
        yesCommand = new Command(this.canvas.getString(76), Command.OK, 1);
        noCommand = new Command(this.canvas.getString(77), Command.CANCEL, 1);
        menuCommand = new Command(this.canvas.getString(78), Command.SCREEN, 1);
        pauseCommand = new Command(this.canvas.getString(79), Command.SCREEN, 1);
        resumeCommand = new Command(this.canvas.getString(80), Command.SCREEN, 1);
        skipCommand = new Command(this.canvas.getString(81), Command.SCREEN, 1);
        okCommand = new Command(this.canvas.getString(82), Command.OK, 1);
        cancelCommand = new Command(this.canvas.getString(83), Command.CANCEL, 1);
    }
}
