import java.util.function.BooleanSupplier;

/**
 * Runs the MIDlet once in this JVM, headless in MicroEmulator, and presses keys through the
 * canvas' own handlers.
 */
final class Phone {
    static final int LEFT = -6, RIGHT = -7;

    private Phone() {
    }

    /** Starts TerMidlet with the given JAD and waits for the splash (screen 0). */
    static void start(String jad) {
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {
            "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "TerMidlet"}));
        t.setDaemon(true);
        t.start();
        await(() -> TerMidlet.screenType == 0 && TerMidlet.nextScreen == -1, 20000);
    }

    static void start() {
        start("target/TerMidlet.jad");
    }

    /** Starts the game and skips the splash to the main menu. */
    static void toMenu() {
        start();
        until(LEFT, () -> TerMidlet.screenType == 1 && TerMidlet.nextScreen == -1);
    }

    /** A tap: the key goes down and up before the next frame. */
    static void press(int key) {
        GameCanvas2 c = (GameCanvas2) TerMidlet.canvas;
        c.keyPressed(key);
        c.keyReleased(key);
        frames(2);
    }

    /** Taps the key every few frames until the condition holds. */
    static void until(int key, BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            press(key);
            frames(2);
        }
        await(done, 1000);
    }

    static void await(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + TerMidlet.screenType);
            }
            sleep(20);
        }
    }

    /** Waits about n frames of the 10-a-second loop. */
    static void frames(int n) {
        sleep(100L * n + 20);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
