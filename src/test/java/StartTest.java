import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLeadsToMenuWithTopLevelLabels() {
        Phone.start();
        assertEquals(0, TerMidlet.screenType);
        // The splash ends by itself after its 120 frames.
        Phone.await(() -> TerMidlet.screenType == 1, 20000);
        Phone.frames(3);
        ListPicker menu = TerMidlet.menuScreen;
        assertEquals(0, ListPicker.historyLength);
        // 1 new game, 2 settings, 3 about, 4 help, 6 local and 7 online scores, 9 exit; 5 and 8 hidden.
        assertEquals("[1, 2, 3, 4, 6, 7, 9]", java.util.Arrays.toString(menu.itemIds));
        assertEquals(GameCanvas.strings[89], "Новая игра");
        assertTrue(menu.visibleCount > 0);
    }
}
