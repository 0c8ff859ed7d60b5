import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Runs the MIDlet once in this JVM, headless in MicroEmulator, and presses keys through the
 * canvas' own handlers. Screens are TerMidlet.screenType; keys are the codes the game reads.
 */
final class Phone {
    static final int LEFT = -6, RIGHT = -7, UP = '2', DOWN = '8';

    private Phone() {
    }

    /** Starts TerMidlet with the given JAD and waits for the splash (screen 0). */
    static void start(String jad) {
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {
            "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "TerMidlet"}));
        t.setDaemon(true);
        t.start();
        screen(0);
    }

    static void start() {
        start("target/TerMidlet.jad");
    }

    /** Starts the game and stops its loop, so a test has the game's state to itself. */
    static void startIdle() {
        start();
        TerMidlet.instance.thread = null;
        frames(3);
    }

    /** Starts the game and skips the splash to the main menu. */
    static void toMenu() {
        start();
        until(LEFT, () -> on(1));
    }

    /** A copy of the packaged JAD whose URL-Leaderboard is url. */
    static String jadWith(String url) throws IOException {
        String jad = new String(Files.readAllBytes(Paths.get("target/TerMidlet.jad")), StandardCharsets.UTF_8);
        Path p = Files.createTempFile("TerMidlet", ".jad");
        p.toFile().deleteOnExit();
        Files.write(p, jad.replaceAll("URL-Leaderboard: .*", "URL-Leaderboard: " + url).getBytes(StandardCharsets.UTF_8));
        return p.toString();
    }

    /** True once screen s is shown with no transition pending. */
    static boolean on(int s) {
        return TerMidlet.screenType == s && TerMidlet.nextScreen == -1;
    }

    static void screen(int s) {
        await(() -> on(s), 20000);
    }

    /** The lines of screen s's message box, which is built just after the screen is set. */
    static String[] message(int s) {
        screen(s);
        await(() -> TerMidlet.messageBox != null, 1000);
        return TerMidlet.messageBox.lines;
    }

    /** A tap: the key goes down and up at once, and the next frame sees it. */
    static void press(int key) {
        GameCanvas2 c = (GameCanvas2) TerMidlet.canvas;
        c.keyPressed(key);
        c.keyReleased(key);
    }

    /** Taps the key every few frames until the condition holds. */
    static void until(int key, BooleanSupplier done) {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            press(key);
            frames(3);
        }
        await(done, 1000);
    }

    /** In the menu group shown, moves to item and selects it. */
    static void choose(int item) {
        await(() -> TerMidlet.menuScreen != null && indexOf(item) >= 0, 3000);
        int key = indexOf(item) > TerMidlet.menuScreen.selected ? DOWN : UP;
        until(key, () -> TerMidlet.menuScreen.current == item);
        ListPicker menu = TerMidlet.menuScreen;
        until(LEFT, () -> TerMidlet.menuScreen != menu || menu.current != item || !on(1));
    }

    private static int indexOf(int item) {
        byte[] ids = TerMidlet.menuScreen.itemIds;
        for (int i = 0; ids != null && i < ids.length; i++) {
            if (ids[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /** From the menu: new game on easy, through the briefing and the level start to play. */
    static void newGame(int level) {
        choose(1);
        screen(15);
        GameCanvas.level = (short) level;
        confirmDifficulty();
        until(LEFT, () -> on(16));
        until(LEFT, () -> on(8));
    }

    /** In play: quits the level, which is then lost, through 9, 10 and 12 to the end screen (19). */
    static void loseLevel() {
        until(RIGHT, () -> GameCanvas.dialog != null);
        until(LEFT, () -> on(9));
        until(LEFT, () -> on(10));
        until(LEFT, () -> on(12));
        screen(19);
    }

    /**
     * On screen 15: confirms the difficulty once and waits out its 10-frame countdown to the
     * briefing (17), so that no second press closes the briefing.
     */
    static void confirmDifficulty() {
        until(LEFT, () -> GameCanvas.frameTimer >= 0 || !on(15));
        screen(17);
    }

    /** The enemy standing at its target in cell (0..8), waiting for it. */
    static Enemy inPlace(int cell) {
        Enemy[] found = new Enemy[1];
        await(() -> (found[0] = standing(cell)) != null, 20000);
        return found[0];
    }

    private static Enemy standing(int cell) {
        Enemy[] cells = GameCanvas.cells;
        for (int i = 0; cells != null && i < 9; i++) {
            Enemy e = cells[i];
            if (e.group == cell + 1 && e.posX == e.targetX && e.posY == e.targetY) {
                return e;
            }
        }
        return null;
    }

    /** Shoots whatever stands at its target until play (screen 8) ends. */
    static void clearLevel() {
        long end = System.currentTimeMillis() + 120000;
        while (on(8) && System.currentTimeMillis() < end) {
            for (int cell = 0; cell < 9; cell++) {
                Enemy e = standing(cell);
                if (e != null && e.dropType != 4) {
                    press('1' + cell);
                    frames(1);
                    break;
                }
            }
            sleep(30);
        }
    }

    static void await(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + TerMidlet.screenType);
            }
            sleep(10);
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
