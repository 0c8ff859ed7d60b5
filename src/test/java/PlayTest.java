/*
 * Plays level 1 on easy in one session: the tests share one running game in name order, so each
 * picks up at the wave the previous one left. Phone.inPlace waits for an enemy standing at its
 * target in a 0-based cell, and key '1' + n shoots cell index n.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 on easy, wave by wave. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void play() {
        Phone.toMenu();
        Phone.newGame(0);
    }

    /**
     * A size of -1 marks a free effect slot, so any other value means an explosion is showing.
     */
    private static boolean explosion() {
        for (int s : GameCanvas.explosionSize) {
            if (s != -1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_hitMissAndPointsAmmoDrops() {
        Phone.inPlace(4);
        Phone.inPlace(3);
        Phone.inPlace(5);
        int points = GameCanvas.bonusPoints;
        Phone.press('5');
        Phone.await(PlayTest::explosion, 1000);
        // Index 4 (key '5') holds an enemy worth 100, and index 3 (key '4') holds a pickup worth
        // 1000.
        assertEquals(points + 100, GameCanvas.bonusPoints);
        Phone.press('4');
        Phone.await(() -> GameCanvas.bonusPoints == points + 1100, 1000);
        // No enemy in cell 1: a miss.
        Phone.frames(1);
        // Nothing stands in index 0, so this is a miss that costs 10 points.
        Phone.press('1');
        Phone.await(() -> GameCanvas.bonusPoints == points + 1090, 1000);
        // Key '6' shoots index 5, an ammo drop that raises ammo from 2 to 3.
        Phone.press('6');
        Phone.await(() -> GameCanvas.ammo == 3, 1000);
    }

    @Test
    public void b_energyDropAndBomb() {
        Phone.inPlace(3);
        Phone.inPlace(5);
        Phone.inPlace(4);
        // Energy is set below the cap so the drop shows its full 36.
        GameCanvas.energy = 100;
        Phone.press('5');
        Phone.await(() -> GameCanvas.energy == 136, 1000);
        Phone.frames(1);
        int points = GameCanvas.bonusPoints;
        // '*' spends one bomb, kills every enemy for 600 points in all here, and empties every
        // cell.
        Phone.press('*');
        Phone.await(() -> GameCanvas.ammo == 2, 1000);
        assertEquals(points + 600, GameCanvas.bonusPoints);
        for (Enemy e : GameCanvas.cells) {
            assertEquals(0, e.group);
        }
    }

    @Test
    public void c_bombPickupHurtsAndClears() {
        Enemy bomb = Phone.inPlace(4);
        assertEquals(4, bomb.dropType);
        int energy = GameCanvas.energy;
        Phone.press('5');
        Phone.await(() -> GameCanvas.energy == energy - 30, 1000);
        for (Enemy e : GameCanvas.cells) {
            assertEquals(0, e.group);
        }
    }

    @Test
    public void d_shotsTakeShieldThenEnergy() {
        Phone.inPlace(4);
        GameCanvas.shield = 10;
        int energy = GameCanvas.energy;
        // Each shot of 6 takes 5 of the shield.
        Phone.await(() -> GameCanvas.shield == 0, 10000);
        assertEquals(energy, GameCanvas.energy);
        Phone.await(() -> GameCanvas.energy == energy - 6, 10000);
    }

    @Test
    public void e_leftSoftKeyPausesAndResumes() {
        Phone.until(Phone.LEFT, () -> GameCanvas.showingPause);
        // While paused, neither the scroll step nor the shooter's blink countdown may change.
        int step = GameCanvas.scrollStep;
        Enemy shooter = Phone.inPlace(4);
        int blink = shooter.blinkTimer;
        Phone.frames(3);
        assertEquals(blink, shooter.blinkTimer);
        Phone.until(Phone.LEFT, () -> !GameCanvas.showingPause);
        assertEquals(step, GameCanvas.scrollStep);
    }

    @Test
    public void f_hidingTheCanvasPauses() {
        // Showing another Displayable sets TerMidlet.paused and the pause overlay; showing the
        // canvas again clears paused, but the overlay stays until the left soft key.
        TerMidlet.display.setCurrent(new Form(""));
        Phone.await(() -> TerMidlet.paused && GameCanvas.showingPause, 3000);
        TerMidlet.display.setCurrent(TerMidlet.canvas);
        Phone.await(() -> !TerMidlet.paused, 3000);
        assertTrue(GameCanvas.showingPause);
        Phone.until(Phone.LEFT, () -> !GameCanvas.showingPause);
    }

    @Test
    public void g_quitConfirmedEndsLevelLost() {
        Phone.until(Phone.RIGHT, () -> GameCanvas.dialog != null);
        // The quit dialog shows text 79, and confirming it ends the level on screen 9 with energy
        // 0 and subtitle 68.
        assertTrue(GameCanvas.strings[79].startsWith(GameCanvas.dialog.lines[0]));
        Phone.until(Phone.LEFT, () -> Phone.on(9));
        assertEquals(0, GameCanvas.energy);
        assertEquals(GameCanvas.strings[68], GameCanvas.subtitleText);
    }
}
