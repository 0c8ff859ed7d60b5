import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Enemy's movement, damage and drops, and the level script as updatePlayerInput and updateSpawns read it. */
public class PlayRulesTest {
    // Slot 0: an enemy, 24x30, two-frame down animation, aims at (12, 15), speed 4, health 2.
    // Slot 1: a pickup, 20x20, both hit offsets negative.
    private static final byte[] TEMPLATES = {
        24, 30, 0, 1, 1, 1, 2, 2, 12, 15, 4, 9, 2,
        20, 20, 0, 1, 0, 1, 0, 1, -1, -1, 3, 0, 1,
    };

    @BeforeClass
    public static void device() {
        Phone.startIdle();
    }

    @Before
    public void board() {
        GameCanvas.soundSetting = 1;
        GameCanvas.difficulty = 0;
        GameCanvas.level = 0;
        GameCanvas.rowHeight = 120;
        GameCanvas.noteBaseY = 83;
        GameCanvas.bonusPoints = 0;
        GameCanvas.energy = 180;
        GameCanvas.shield = 0;
        GameCanvas.ammo = 2;
        GameCanvas.totalSpawns = 0;
        GameCanvas.spawnCount = 0;
        GameCanvas.victory = false;
        Enemy.frameData = TEMPLATES.clone();
        GameCanvas.cells = new Enemy[9];
        for (int i = 0; i < 9; i++) {
            GameCanvas.cells[i] = new Enemy();
        }
        GameCanvas.explosionX = new int[9];
        GameCanvas.explosionY = new int[9];
        GameCanvas.explosionStage = new int[9];
        GameCanvas.explosionSize = new int[9];
        Arrays.fill(GameCanvas.explosionSize, -1);
    }

    private static Enemy spawn(int slot, int group, int route, int last) {
        Enemy e = GameCanvas.cells[group - 1];
        e.spawn(slot, group, route, last);
        GameCanvas.totalSpawns++;
        return e;
    }

    private static boolean atTarget(Enemy e) {
        return e.posX == e.targetX && e.posY == e.targetY;
    }

    @Test
    public void enemyWalksInWaitsAndLeaves() {
        Enemy e = spawn(0, 1, 0, 3);
        assertEquals(5, e.velX);
        assertEquals(9, e.targetX);
        int ticks = 0;
        while (!atTarget(e)) {
            e.move();
            assertTrue(++ticks < 20);
        }
        // The arrival tick, one tick to turn to the down animation, then the wait of 3.
        int waited = 1;
        for (e.move(); atTarget(e); e.move()) {
            waited++;
        }
        assertEquals(4, waited);
        assertEquals(-5, e.velX);
        while (e.group != 0) {
            e.move();
        }
        assertEquals(0, GameCanvas.totalSpawns);

        // From above into the middle row: it waits, then vanishes in place.
        e = spawn(0, 5, 2, 2);
        for (int i = 0; i < 40 && e.group != 0; i++) {
            e.move();
        }
        assertEquals(0, e.group);
        assertEquals(83 - 30, e.posY);
        assertEquals(0, GameCanvas.totalSpawns);

        // Already in place: it never leaves, and aims every other tick once its countdown ends.
        e = spawn(0, 6, 4, 2);
        int aims = 0;
        for (int i = 0; i < 40; i++) {
            e.move();
            aims += e.blinkTimer == 0 ? 1 : 0;
        }
        assertEquals(6, e.group);
        assertTrue(aims >= 15 && aims <= 20);

        // Hard: half as fast again, from the right along the bottom row.
        GameCanvas.difficulty = 1;
        e = spawn(0, 7, 1, 2);
        assertEquals(-8, e.velX);
        assertEquals(120 - 30, e.posY);
    }

    @Test
    public void enemyIsDrawnAtItsPlaceWithItsFrame() {
        // Three 24x30 frames: red, green, blue.
        Image sheet = Image.createImage(72, 30);
        Graphics s = sheet.getGraphics();
        int[] colours = {0xff0000, 0x00ff00, 0x0000ff};
        for (int f = 0; f < 3; f++) {
            s.setColor(colours[f]);
            s.fillRect(24 * f, 0, 24, 30);
        }
        Enemy.frames = new TileStrip[] {new TileStrip(null, sheet, 24, 30)};
        Image screen = Image.createImage(128, 127);
        GameCanvas.graphics = screen.getGraphics();
        GameCanvas.offsetY = 3;
        // In place in cell 5, showing its right frame (1).
        Enemy e = spawn(0, 5, 4, 2);
        e.draw(GameCanvas.graphics);
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, e.posX + 12, e.posY + 3 + 15, 1, 1);
        assertEquals(0x00ff00, px[0] & 0xffffff);
        screen.getRGB(px, 0, 1, e.posX - 1, e.posY + 3 + 15, 1, 1);
        assertEquals(0xffffff, px[0] & 0xffffff);
    }

    @Test
    public void damagePointsAndExplosions() {
        GameCanvas.difficulty = 1;
        Enemy e = spawn(0, 2, 2, 5);
        e.takeDamage(1);
        assertEquals(200, GameCanvas.bonusPoints);
        assertEquals(2, e.group);
        e.takeDamage(1);
        assertEquals(400, GameCanvas.bonusPoints);
        assertEquals(0, e.group);
        assertEquals(0, GameCanvas.totalSpawns);
        // Groups 1-3 get the 18x18 explosion, centred on the sprite.
        assertEquals(2, GameCanvas.explosionSize[0]);
        assertEquals(e.posX + (24 - 18) / 2, GameCanvas.explosionX[0]);

        // With every effect slot busy the kill still counts, with no explosion.
        Arrays.fill(GameCanvas.explosionSize, 1);
        e = spawn(0, 8, 0, 5);
        e.takeDamage(3);
        assertEquals(0, e.group);
        assertEquals(0, GameCanvas.totalSpawns);
    }

    @Test
    public void dropsAreCappedAndTheBombHitsTheShieldFirst() {
        GameCanvas.ammo = 9;
        spawn(1, 1, 0, 2).takeDamage(1);
        assertEquals(9, GameCanvas.ammo);
        GameCanvas.energy = 170;
        spawn(1, 2, 0, 3).takeDamage(1);
        assertEquals(180, GameCanvas.energy);
        spawn(1, 3, 0, 1).takeDamage(1);
        assertEquals(1000, GameCanvas.bonusPoints);

        // The bomb: 25 off the shield while there is one, and the board is cleared for nothing.
        GameCanvas.shield = 10;
        Enemy other = spawn(0, 9, 1, 5);
        spawn(1, 5, 4, 4).takeDamage(1);
        assertEquals(0, GameCanvas.shield);
        assertEquals(180, GameCanvas.energy);
        assertEquals(0, other.group);
        assertEquals(1000, GameCanvas.bonusPoints);
        assertEquals(0, GameCanvas.totalSpawns);
        assertTrue(GameCanvas.levelCleared);
    }

    @Test
    public void levelScriptWavesSpawnsAndEnd() {
        GameCanvas game = TerMidlet.game;
        GameCanvas.scriptData = new byte[] {
            10, 2, 0x02, 0x45, 0x10, 0x44, 3, // wave: distance 10, two spawns
            20, 0, // the last distance and an empty wave
        };
        GameCanvas.scriptPos = 0;
        GameCanvas.stepsLeft = 2;
        GameCanvas.scrollRemaining = GameCanvas.toPixels((short) 10);
        GameCanvas.scrollState = 1;
        GameCanvas.scrollStep = 0;
        int calls = 0;
        int r = 0;
        while (GameCanvas.totalSpawns == 0) {
            r = game.updatePlayerInput(-1);
            assertTrue(++calls < 30);
        }
        // 0 while the scene scrolls, 1 once it stops on the wave.
        assertEquals(1, r);
        // The wave header and the first spawn: slot 0, delay 4, route 4, cell 5.
        assertEquals(2, GameCanvas.totalSpawns);
        assertEquals(4, GameCanvas.scriptPos);
        assertEquals(5, GameCanvas.spawnGroup);
        assertEquals(4, GameCanvas.spawnRoute);
        assertEquals(10, GameCanvas.spawnValue);
        while (GameCanvas.cells[1].group == 0) {
            assertEquals(1, game.updatePlayerInput(-1));
            assertTrue(++calls < 60);
        }
        // The pickup's record carries a third byte, its drop.
        assertEquals(5, GameCanvas.cells[0].group);
        assertEquals(4, GameCanvas.cells[1].group);
        assertEquals(3, GameCanvas.cells[1].dropType);
        assertEquals(7, GameCanvas.scriptPos);

        // A miss never takes the points below 0; from level 7 a shot does 2.
        GameCanvas.bonusPoints = 5;
        game.updatePlayerInput('9');
        assertEquals(5, GameCanvas.bonusPoints);
        GameCanvas.level = 6;
        game.updatePlayerInput('5');
        assertEquals(0, GameCanvas.cells[0].group);
        GameCanvas.energy = 100;
        game.updatePlayerInput('4');
        assertEquals(136, GameCanvas.energy);
        assertEquals(0, GameCanvas.totalSpawns);

        // The second-to-last step is cleared: victory, then the last scroll and the end.
        while (r != 2) {
            r = game.updatePlayerInput(-1);
            assertTrue(++calls < 120);
        }
        assertTrue(GameCanvas.victory);
        assertEquals(0, GameCanvas.stepsLeft);
    }
}
