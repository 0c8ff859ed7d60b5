/*
 * Starts on level index 14, clears it, and follows the left soft key from the result through the
 * victory text on screen 20 and screen 11 to the end screen 19, where the score takes first place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LastLevelTest {
    @Test
    public void lastLevelWonShowsVictoryThenEndScreen() {
        Phone.toMenu();
        Phone.newGame(14);
        Phone.clearLevel();
        Phone.screen(9);
        assertTrue(GameCanvas.energy > 0);
        assertEquals(GameCanvas.strings[66], GameCanvas.buttonLabels[3]);
        Phone.until(Phone.LEFT, () -> Phone.on(20));
        assertTrue(GameCanvas.strings[85].startsWith(Phone.message(20)[0]));
        Phone.until(Phone.LEFT, () -> Phone.on(11));
        Phone.until(Phone.LEFT, () -> Phone.on(19));
        // Over 10000 points: first place.
        assertEquals(GameCanvas.strings[16], GameCanvas.titleText);
        assertEquals(GameCanvas.strings[18] + GameCanvas.strings[19], GameCanvas.buttonLabels[0]);
    }
}
