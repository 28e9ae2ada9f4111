import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet under MicroEmulator's headless runner and presses its keys. */
final class Phone {
    /**
     * Relative to the working folder.
     */
    static final String JAD = "cobra.jad";

    /** Starts (or restarts) the MIDlet, with its classes loaded anew as on the phone; fresh wipes the record store first. */
    static void start(String jad, boolean fresh) throws Exception {
        // Kept so that the wait sees a new MIDlet, not the one from before the restart.
        Object previous = MIDletBridge.getCurrentMIDlet();
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[] {"--propertiesjad", jad, "--rms", "file", "CobraMidlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != previous && MIDletBridge.getCurrentMIDlet() != null);
        // Keys are pressed only once the loop has run more than ten ticks on the GameScreen.
        waitFor(() -> ((Number) engine("tickCount")).intValue() > 10 && screen().getClass().getName().equals("GameScreen"));
    }

    /** A static field of the running game's engine. */
    static Object engine(String name) {
        try {
            // Loaded through the MIDlet's own class loader, because each start loads the classes
            // anew. There is no setAccessible here, so the field must be reachable as declared.
            Field f = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameEngine").getDeclaredField(name);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object screen() {
        return engine("currentScreen");
    }

    static boolean inScene() {
        return screen().getClass().getName().equals("GameScene");
    }

    static int[][] playerData() {
        return (int[][]) engine("playerData");
    }

    static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    /** First start through the language and sound questions to the main menu. */
    static void startAtMenu(String jad) throws Exception {
        start(jad, true);
        keys("F");
        waitFor(() -> state() == 25);
        keys("F");
    }

    /** U D L R F: joystick; < and >: left and right softkeys; other characters: that key. */
    static void keys(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // -6 and -7 are the softkey codes. Any other character is sent as its own code, e.g.
            // '1' as 49.
            int code = c == '<' ? -6 : c == '>' ? -7 : c;
            int action = "UDLRF".indexOf(c);
            if (action >= 0) {
                // Joystick letters take the codes that the canvas maps to the game actions.
                code = ((Canvas) engine("gameView")).getKeyCode(new int[] {GameCanvas.UP, GameCanvas.DOWN, GameCanvas.LEFT, GameCanvas.RIGHT, GameCanvas.FIRE}[action]);
            }
            // Frames run before, between and after, so the press and the release fall in separate
            // frames.
            frames(2);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            frames(2);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
            frames(2);
        }
    }

    /** Waits until the game loop has run this many more frames (at most 3 s: a stopped loop runs none), so that each key is seen once. */
    static void frames(int count) throws Exception {
        int start = ((Number) engine("tickCount")).intValue();
        long end = System.currentTimeMillis() + 3000;
        // Two ticks are counted per frame, so frames(2) waits for four. On time-out it returns
        // without failing.
        while (((Number) engine("tickCount")).intValue() < start + 2 * count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Types a name on the multi-tap keypad, e.g. "2 22 222" for abc, waiting between letters. */
    static void type(String presses) throws Exception {
        for (String letter : presses.split(" ")) {
            keys(letter);
            // The pause ends the multi-tap letter, so "2 2" gives two a's and "22" gives one b.
            Thread.sleep(600);
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static int state() {
        return ((Number) field(screen(), "screenState")).intValue();
    }

    static int number(Object owner, String name) {
        return ((Number) field(owner, name)).intValue();
    }

    static Object field(Object owner, String name) {
        try {
            // Only fields declared on the object's own class are found, not inherited ones.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the running game's rounds by the pattern (R right, W wrong, repeated) until it leaves the scene, hands over or shows the standings. */
    static void play(String pattern) throws Exception {
        waitFor(Phone::inScene);
        // round counts only the answered rounds, so the pattern moves on once per answer.
        for (int round = 0; inScene(); ) {
            Object scene = screen();
            int phase = number(scene, "phase");
            if (phase == 2) {
                int answer = number(scene, "answer");
                boolean right = pattern.charAt(round++ % pattern.length()) == 'R';
                // Keys 1 to 4 stand for answers 0 to 3, and (answer + 1) % 4 always picks a
                // different key.
                keys(String.valueOf((char) ('1' + (right ? answer : (answer + 1) % 4))));
            } else if (phase == 4 || phase == 5) {
                return;
            } else if (phase != 3) {
                keys("F");
            } else {
                Thread.sleep(50);
            }
        }
        frames(2);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
