/*
 * Opens menu item 6 to table screen 2, checks the ten default rows, 5500 down to 1000 in steps of
 * 500, and checks that '8' scrolls down one row and '2' scrolls back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocalTableTest {
    @Test
    public void defaultRowsScroll() {
        Phone.toMenu();
        Phone.choose(6);
        Phone.screen(2);
        for (int i = 0; i < 10; i++) {
            assertEquals(GameCanvas.strings[38 + i], HighScores.names[i]);
            assertEquals(5500 - 500 * i, HighScores.scores[i]);
        }
        HighScores table = TerMidlet.scoreScreen;
        Phone.until('8', () -> table.scrollOffset == 1);
        Phone.until('2', () -> table.scrollOffset == 0);
        Phone.until(Phone.LEFT, () -> Phone.on(1));
    }
}
