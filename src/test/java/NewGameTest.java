/*
 * Starts a game from menu item 1: screen 15 shows 180 energy and 2 bombs, '8' and '2' move the
 * difficulty between 1 and 0, and confirming hard leads through briefing 17 and level start 16 to
 * play on screen 8 at level 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void difficultyBriefingLevelStartPlay() {
        Phone.toMenu();
        Phone.choose(1);
        Phone.screen(15);
        assertEquals(180, GameCanvas.energy);
        assertEquals(2, GameCanvas.ammo);
        Phone.until('8', () -> GameCanvas.difficulty == 1);
        Phone.until('2', () -> GameCanvas.difficulty == 0);
        Phone.until('8', () -> GameCanvas.difficulty == 1);
        Phone.confirmDifficulty();
        assertEquals(GameCanvas.strings[0].substring(0, 5), Phone.message(17)[0].substring(0, 5));
        Phone.until(Phone.LEFT, () -> Phone.on(16));
        // Level 1 shows its two hint lines.
        assertEquals(GameCanvas.strings[36], GameCanvas.buttonLabels[0]);
        assertEquals(GameCanvas.strings[37], GameCanvas.buttonLabels[1]);
        // The level start ends by itself.
        Phone.screen(8);
        assertEquals(0, GameCanvas.level);
        assertEquals(1, GameCanvas.difficulty);
    }
}
