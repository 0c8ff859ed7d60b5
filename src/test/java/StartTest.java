import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class StartTest {
    @Test
    public void splashLeadsToMenuWithTopLevelLabels() {
        Phone.start();
        assertEquals(0, TerMidlet.screenType);
        // The splash ends by itself after its 120 frames.
        Phone.screen(1);
        ListPicker menu = TerMidlet.menuScreen;
        assertEquals(0, ListPicker.historyLength);
        // 1 new game, 2 settings, 3 about, 4 help, 6 local and 7 online scores, 9 exit; 5 and 8 hidden.
        Phone.await(() -> menu.itemIds != null, 2000);
        assertEquals("[1, 2, 3, 4, 6, 7, 9]", java.util.Arrays.toString(menu.itemIds));
        assertEquals("Новая игра", GameCanvas.strings[88 + 1]);

        // The labels are drawn: white, and red for the selected one, over the placeholder tiles.
        Image frame = Image.createImage(128, 127);
        menu.paint(frame.getGraphics());
        int[] rgb = new int[128 * 127];
        frame.getRGB(rgb, 0, 128, 0, 0, 128, 127);
        int white = 0;
        int red = 0;
        for (int p : rgb) {
            white += (p & 0xffffff) == 0xffffff ? 1 : 0;
            red += (p & 0xffffff) == 0xff0000 ? 1 : 0;
        }
        assertTrue(white > 100);
        assertTrue(red > 10);
    }
}
