import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** ListPicker's groups and hidden items, and the rules of HighScores. */
public class TableRulesTest {
    private static Graphics g;

    @BeforeClass
    public static void device() {
        Phone.startIdle();
        g = Image.createImage(128, 127).getGraphics();
    }

    /** One frame of the menu with key pressed (-1 for none). */
    private static int frame(ListPicker menu, int key) {
        TerMidlet.pressedKey = key;
        return menu.paint(g);
    }

    @Test
    public void menuGroupsHiddenItemsAndBack() {
        GameCanvas.soundSetting = 1;
        ListPicker menu = new ListPicker(83);
        frame(menu, -1);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 6, 7, 9}, menu.itemIds);
        assertEquals(1, menu.current);
        // Back at the top level moves to the last item, exit, and selects it.
        assertEquals(9, frame(menu, Phone.RIGHT));
        assertEquals(9, menu.current);
        frame(menu, -1);
        // A leaf answers its id.
        assertEquals(9, frame(menu, Phone.LEFT));

        menu.goUp();
        frame(menu, -1);
        while (menu.current != 2) {
            frame(menu, Phone.UP);
            menu.animOffset = menu.targetOffset;
        }
        // With the sound off (soundSetting 1) settings shows "sound: off" (15) alone.
        assertEquals(-1, frame(menu, Phone.LEFT));
        frame(menu, -1);
        assertArrayEquals(new byte[] {15}, menu.itemIds);
        frame(menu, Phone.LEFT);
        frame(menu, -1);
        assertEquals(19, menu.current);
        assertArrayEquals(new byte[] {19, 20}, menu.itemIds);
        assertEquals(2, ListPicker.historyLength);
        // "On" swaps the shown item and leads back to it.
        assertEquals(-1, TerMidlet.game.handleCommand(menu, 19));
        frame(menu, -1);
        assertEquals(0, GameCanvas.soundSetting);
        assertEquals(14, menu.current);
        assertArrayEquals(new byte[] {14}, menu.itemIds);
        frame(menu, Phone.RIGHT);
        assertEquals(2, menu.current);
        assertEquals(0, ListPicker.historyLength);
    }

    @Test
    public void rankAddAndParse() {
        HighScores local = new HighScores(0);
        // The default table: 5500 down to 1000; a tie ranks below.
        assertEquals(0, HighScores.findRank(5501));
        assertEquals(1, HighScores.findRank(5500));
        assertEquals(9, HighScores.findRank(1001));
        assertEquals(-1, HighScores.findRank(1000));

        local.addScore(3000, "Новый");
        assertEquals(6, HighScores.highlightIndex);
        assertEquals("Новый", HighScores.names[6]);
        assertEquals(GameCanvas.strings[44], HighScores.names[7]);
        assertEquals(1500, HighScores.scores[9]);
        // Kept in the store: a fresh table reads it back.
        new HighScores(0);
        assertEquals(3000, HighScores.scores[6]);
        assertEquals(7, HighScores.findRank(3000));
        // Below the whole table nothing goes in and no row is lit.
        local.addScore(100, "Мало");
        assertEquals(10, HighScores.highlightIndex);
        assertEquals(1500, HighScores.scores[9]);

        HighScores online = new HighScores(1);
        online.parseEntries("7,3,привет\n500,аа,400,бб,");
        assertEquals(7, GameCanvas.playerId);
        assertEquals(2, HighScores.highlightIndex);
        assertEquals("привет", TerMidlet.messageBox.lines[0]);
        assertEquals(500, HighScores.scores[0]);
        assertEquals("бб", HighScores.names[1]);
        assertEquals(0, HighScores.scores[2]);
        TerMidlet.messageBox = null;
        online.parseEntries("8,0,\n");
        assertEquals(-1, HighScores.highlightIndex);
        assertEquals(null, TerMidlet.messageBox);
    }
}
