import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet under MicroEmulator in this JVM (one run per test class) and drives it through
 * GameScreen.keyPressed with the device key codes it maps.
 */
class Emulator {

    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    static final int LEFT = -2;
    static final int RIGHT = -5;
    static final int UP = -1;
    static final int DOWN = -6;
    static final int CLEAR = -8;

    /**
     * What the emulator printed, platformRequest URLs among it.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static void start() {
        start("src/main/resources/game.jad");
    }

    static void start(String jad) {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
        Headless.main(new String[] {"--rms", "memory", "--device", "device/device.xml", "--appclassloader", "system",
                "--propertiesjad", jad, "CMIDlet"});
        waitForWorld(24);
    }

    static boolean requested(String url) {
        synchronized (printed) {
            return printed.toString().contains("handle the following URL: " + url + "\n");
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c) {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(10);
        }
    }

    static void waitForWorld(int world) {
        waitFor(() -> CMIDlet.worker != null && CMIDlet.worker.g_worldID == world && !GameEngine.isTransitioning());
        frames(2);
    }

    /**
     * The settings screen's loading stages take one frame each.
     */
    static void waitForSettings() {
        waitForWorld(8);
        waitFor(() -> !(Boolean) field(widget(0), "inIntro"));
        frames(2);
    }

    /**
     * One key press, once the worker has taken the previous one, then two frames for it to act.
     */
    static void press(int key) {
        waitFor(() -> !GameScreen.g_keyInteract);
        CMIDlet.canvas.keyPressed(key);
        waitFor(() -> !GameScreen.g_keyInteract);
        frames(2);
    }

    static void frames(int n) {
        sleep(60 * n);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs action on the worker thread, from a widget bound to the otherwise unused event 70.
     */
    static void onWorker(Runnable action) {
        boolean[] done = {false};
        GameEngine.bindKey(new InputWidget(null) {
            public void handleKey(byte key) {
                if (!done[0]) {
                    action.run();
                    done[0] = true;
                }
            }
        }, (byte) 70);
        GameEngine.postKey(70);
        waitFor(() -> done[0]);
        frames(2);
    }

    /**
     * Counts the arrivals of event id from now on.
     */
    static int[] count(int id) {
        int[] count = {0};
        GameEngine.bindKey(new InputWidget(null) {
            public void handleKey(byte key) {
                count[0]++;
            }
        }, (byte) id);
        return count;
    }

    static InputWidget widget(int slot) {
        return GameScreen.layerObjects[0][slot];
    }

    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * The screen as the canvas shows it, 176 by 220, as 0xRRGGBB.
     */
    static int[] screen() {
        Image image = Image.createImage(176, 220);
        CMIDlet.canvas.paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /**
     * How many pixels of the area differ from colour.
     */
    static int countOther(int[] rgb, GameEngine area, int colour) {
        int n = 0;
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                if (rgb[y * 176 + x] != colour) {
                    n++;
                }
            }
        }
        return n;
    }
}
