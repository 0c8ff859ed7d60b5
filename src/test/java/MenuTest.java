/*
 * Walks the menu tree: opening a group pushes one ListPicker history entry and the right soft key
 * pops it, help item 11 shows text 80 on screen 5, and the sound toggle updates
 * GameCanvas.soundSetting and byte 0 of the rn record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class MenuTest {
    private static ListPicker menu() {
        return TerMidlet.menuScreen;
    }

    private static byte savedMode() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("rn", false);
        byte mode = rs.getRecord(1)[0];
        rs.closeRecordStore();
        return mode;
    }

    @Test
    public void submenuHelpTextAndSound() throws Exception {
        Phone.toMenu();
        // Help opens its group; the right soft key goes back up.
        Phone.choose(4);
        assertEquals(11, menu().current);
        assertEquals(1, ListPicker.historyLength);
        Phone.until(Phone.RIGHT, () -> menu().current == 4);
        assertEquals(0, ListPicker.historyLength);

        // Rules: text 80 on screen 5, closed by the left soft key.
        Phone.choose(4);
        Phone.choose(11);
        assertTrue(GameCanvas.strings[80].startsWith(Phone.message(5)[0]));
        Phone.until(Phone.LEFT, () -> Phone.on(1));
        // Closing the text returns to the group it came from, with current still 11.
        assertEquals(11, menu().current);

        // Settings: sound off, then on again.
        Phone.until(Phone.RIGHT, () -> menu().current == 4);
        Phone.choose(2);
        assertEquals(14, menu().current);
        Phone.choose(14);
        Phone.choose(20);
        assertEquals(1, GameCanvas.soundSetting);
        assertEquals(1, savedMode());
        // A couple of frames later the settings group is rebuilt to hold only the opposite choice:
        // 15 while sound is off, 14 while it is on.
        Phone.frames(2);
        assertEquals(15, menu().current);
        assertArrayEquals(new byte[] {15}, menu().itemIds);

        Phone.choose(15);
        Phone.choose(19);
        assertEquals(0, GameCanvas.soundSetting);
        assertEquals(0, savedMode());
        Phone.frames(2);
        assertArrayEquals(new byte[] {14}, menu().itemIds);
    }
}
