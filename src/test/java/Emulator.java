import org.microemu.app.Headless;

/**
 * Runs the MIDlet under MicroEmulator in this JVM and drives it through GameScreen.keyPressed.
 */
class Emulator {

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--device", "device/device.xml", "--appclassloader", "system",
                "--propertiesjad", "src/main/resources/game.jad", "CMIDlet"});
        waitForWorld(24);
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
}
