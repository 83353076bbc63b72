import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Test helper: the game in MicroEmulator's headless phone (system class loader,
// record stores in memory), pressed as a player presses its keys.
final class Phone {

    /**
     * These are the negative codes for arrows, fire and soft keys. Digits and '#' are passed as
     * their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Common emulator;

    BoxingCanvas canvas;

    // starts the game, with the JAD attributes given as "name: value"
    static Phone start(String... attributes) throws Exception {
        // Only the first start in a JVM writes the JAD, so attributes given on later calls have no
        // effect.
        if (emulator == null) {
            File jad = File.createTempFile("boxing", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-1: Boxing,,BoxingMIDlet\nMIDlet-Name: Boxing\nMIDlet-Vendor: Boxing\nMIDlet-Version: 1.0.0\n");
            for (String attribute : attributes) {
                out.write(attribute + "\n");
            }
            out.close();
            // Headless's emulator is taken from its field and driven here, without running
            // Headless itself.
            emulator = (Common) get(new Headless(), "emulator");
            List<String> args = new ArrayList<String>();
            // Record stores live in memory, so saved data outlasts a stopped game only within one
            // JVM.
            String[] options = {"--rms", "memory", "--usesystemclassloader", "--propertiesjad", jad.getPath(), "BoxingMIDlet"};
            for (String option : options) {
                args.add(option);
            }
            emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        Phone phone = new Phone();
        long end = System.currentTimeMillis() + 10000;
        // A canvas equal to the one from the last start belongs to the ended game, so it is not
        // accepted.
        while (phone.canvas == null || phone.canvas == previous) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() instanceof BoxingMIDlet
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof BoxingCanvas) {
                phone.canvas = (BoxingCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        previous = phone.canvas;
        return phone;
    }

    private static BoxingCanvas previous;

    // starts the game and picks English; returns on the press-a-key screen
    static Phone english(String... attributes) throws Exception {
        final Phone phone = start(attributes);
        phone.waitFor("the language menu", 8000, () -> phone.overlay() == 13);
        // English is second in the language menu.
        phone.press(DOWN);
        phone.press(FIRE);
        phone.waitForScreen(StatUpgradeScreen.class, 1);
        return phone;
    }

    // from the press-a-key screen to the main menu, over the tutorial's intro
    void menu() throws Exception {
        this.press(FIRE);
        this.waitFor("the tutorial intro", 3000, () -> overlay() == 20);
        this.press(LEFT_SOFT);
        this.waitFor("the main menu", 3000, () -> overlay() == 1);
    }

    // from the press-a-key screen to an exhibition fight between boxers left and right
    // of the top ten; the tutorial's intro shows first while it is the mode saved
    GameScreen exhibition(int left, int right) throws Exception {
        this.press(FIRE);
        // With tutorial mode saved the intro shows first, otherwise the boxer choice (state 7)
        // comes straight away.
        this.waitFor("the tutorial intro or the boxers", 3000, () -> overlay() == 20 || state() == 7);
        if (this.overlay() == 20) {
            this.press(LEFT_SOFT);
            this.waitFor("the main menu", 3000, () -> overlay() == 1);
            // Main menu item 1 asks a question (overlay 10), and Yes leads on to the boxer choice.
            this.press(DOWN);
            this.press(FIRE);
            this.waitFor("the question", 3000, () -> overlay() == 10);
            this.press(LEFT_SOFT);
        }
        this.waitForScreen(StatUpgradeScreen.class, 7);
        // The first cursor starts on boxer 0.
        this.press(RIGHT, left);
        this.press(FIRE);
        this.waitForScreen(StatUpgradeScreen.class, 8);
        // The second cursor starts on 1 and wraps after ten. For example, right 3 takes 2 presses
        // and right 0 takes 9.
        this.press(RIGHT, (right + 9) % 10);
        this.press(FIRE);
        this.waitForScreen(GameScreen.class, 2);
        return (GameScreen) this.screen();
    }

    RacePlayer player() throws Exception {
        return (RacePlayer) get(this.screen(), "player");
    }

    RacePlayer opponent() throws Exception {
        return (RacePlayer) get(this.screen(), "opponent");
    }

    // the computer's boxer stands in his guard and does nothing
    void passive() throws Exception {
        String[] chances = {"actChance", "powerPunchChance", "readChance", "guardChance", "stepBackChance", "clinchChance"};
        for (String chance : chances) {
            set(this.opponent(), chance, Integer.valueOf(0));
        }
    }

    // steps in until the boxers are at most that far apart
    void approach(int distance) throws Exception {
        // After 40 steps this gives up quietly, so callers must check their own outcome.
        for (int i = 0; i < 40 && this.player().distanceTo(this.opponent()) > distance; i++) {
            this.hold(RIGHT, 120);
        }
    }

    // knocked down: steers the cross to the middle of the target with the arrows
    void steer(final GameScreen game) throws Exception {
        for (int i = 0; i < 200 && game.state == 4; i++) {
            // Each step moves along the larger of the two distances.
            int x = (Integer) get(game, "centerX") - (Integer) get(game, "cursorX");
            int y = (Integer) get(game, "centerY") - (Integer) get(game, "cursorY");
            int across = x > 0 ? RIGHT : LEFT;
            int down = y > 0 ? DOWN : UP;
            this.between();
            this.canvas.keyPressed(Math.abs(x) > Math.abs(y) ? across : down);
            Thread.sleep(80);
            this.frame();
            this.canvas.keyReleased(Math.abs(x) > Math.abs(y) ? across : down);
            this.frame();
        }
    }

    // ends the application, as the phone does when it closes it
    void stop() throws Exception {
        ((BoxingMIDlet) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        this.waitFor("the end of the application", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof BoxingMIDlet));
    }

    // presses and releases a key, each while the game waits between two frames and
    // held over a frame: the game drops the keys that come while it updates a frame
    void press(int key) throws Exception {
        this.between();
        this.canvas.keyPressed(key);
        this.frame();
        this.canvas.keyReleased(key);
        this.frame();
    }

    private Thread loop;

    // waits until the game's loop sleeps or waits for its paint
    private void between() throws Exception {
        // The loop thread is found once, by a BoxingCanvas.run frame on its stack. If it is not
        // found, nothing waits.
        if (this.loop == null) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getClassName().equals("BoxingCanvas") && frame.getMethodName().equals("run")) {
                        this.loop = thread;
                    }
                }
            }
        }
        // RUNNABLE means the loop is inside a frame. Polling stops after 2000 tries of 0.2 ms
        // each.
        for (int i = 0; i < 2000 && this.loop != null && this.loop.getState() == Thread.State.RUNNABLE; i++) {
            Thread.sleep(0, 200000);
        }
    }

    // waits until the game has updated a frame since now
    private void frame() throws Exception {
        // lastFrameTime is static and changes once per updated frame. This waits about half a
        // second at most.
        long start = BoxingCanvas.lastFrameTime;
        for (int i = 0; i < 500 && BoxingCanvas.lastFrameTime == start; i++) {
            Thread.sleep(1);
        }
        // The extra millisecond lets the loop move on before waiting for its next gap.
        Thread.sleep(1);
        this.between();
    }

    void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            this.press(key);
        }
    }

    void hold(int key, long ms) throws Exception {
        this.between();
        this.canvas.keyPressed(key);
        // The key stays down for the given time, and at least one frame passes before it is
        // released.
        Thread.sleep(ms);
        this.frame();
        this.canvas.keyReleased(key);
        this.frame();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    // waits for the condition, then for the frame that brought it to end
    void waitFor(String what, long ms, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        // Waiting one more frame lets the asserts that follow see the frame finished.
        this.frame();
    }

    // the canvas state: 0 the screen itself, else the menu or dialog over it
    int overlay() throws Exception {
        return ((Integer) get(this.canvas, "screenState")).intValue();
    }

    Screen screen() throws Exception {
        return (Screen) get(this.canvas, "currentScreen");
    }

    int state() throws Exception {
        Screen screen = this.screen();
        // An unloaded screen reports -1, so a state left over from an earlier screen never
        // matches.
        return screen.loaded ? screen.state : -1;
    }

    void waitForScreen(final Class<?> kind, final int state) throws Exception {
        this.waitFor(kind.getName() + " state " + state, 15000, new Condition() {
            public boolean holds() throws Exception {
                return kind.isInstance(screen()) && state() == state;
            }
        });
    }

    // draws the screen as the phone would, so that a throw shows
    void paint() {
        // Painting goes into an image off screen and leaves the display untouched.
        Image image = Image.createImage(this.canvas.getWidth(), this.canvas.getHeight());
        Graphics g = image.getGraphics();
        this.canvas.paint(g);
    }

    String leftLabel() throws Exception {
        javax.microedition.lcdui.Command command = (javax.microedition.lcdui.Command) get(this.canvas, "leftCommand");
        return command == null ? null : command.getLabel();
    }

    String rightLabel() throws Exception {
        javax.microedition.lcdui.Command command = (javax.microedition.lcdui.Command) get(this.canvas, "rightCommand");
        return command == null ? null : command.getLabel();
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class passed as owner means a static field, which is read with a null instance.
        Field field = field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name);
        field.set(owner instanceof Class ? null : owner, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Superclasses are searched too, because getDeclaredField finds only fields declared by
        // the class itself.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // setAccessible lets private fields be read and set.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
