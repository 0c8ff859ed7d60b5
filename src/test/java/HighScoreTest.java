/*
 * Plays level 1 to a loss at 1100 points, enters a name with multi-tap keys on screen 22, and
 * checks the new tenth row in memory and in the LS and rn record stores.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class HighScoreTest {
    /**
     * The store is opened without the create flag, so it must already hold a record 1 written by
     * the game.
     */
    private static DataInputStream record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static String typed() {
        return GameCanvas.nameInput.input;
    }

    @Test
    public void endScreenNameEntryAndLocalTable() throws Exception {
        Phone.toMenu();
        Phone.newGame(0);
        // 1000 for the pickup in cell 4 and 100 for the enemy in cell 5, then quit.
        Phone.inPlace(3);
        // inPlace takes a 0-based cell, so the one at index 3 is shot by key '4'.
        Phone.until('4', () -> GameCanvas.bonusPoints >= 1000);
        Phone.inPlace(4);
        Phone.until('5', () -> GameCanvas.bonusPoints >= 1100);
        Phone.loseLevel();
        assertEquals(1100, GameCanvas.score);
        // The default table runs from 5500 down to 1000: tenth place.
        assertEquals(GameCanvas.strings[18] + "10" + GameCanvas.strings[23], GameCanvas.buttonLabels[0]);

        Phone.until(Phone.LEFT, () -> Phone.on(22));
        // Repeated presses of one key cycle its letters in place, Б replacing А, while a different
        // key starts a new letter.
        Phone.until('2', () -> typed().equals("А"));
        Phone.until('2', () -> typed().equals("Б"));
        Phone.until('3', () -> typed().equals("Бд"));
        Phone.until('4', () -> typed().equals("Бди"));
        // Under four characters the name is not taken.
        Phone.press(Phone.LEFT);
        Phone.frames(3);
        assertEquals(22, TerMidlet.screenType);
        // The right soft key deletes the last letter, taking Бди back to Бд.
        Phone.until(Phone.RIGHT, () -> typed().equals("Бд"));
        Phone.until('5', () -> typed().equals("Бдм"));
        Phone.until('6', () -> typed().equals("Бдмр"));
        Phone.until(Phone.LEFT, () -> Phone.on(24));
        assertEquals(9, HighScores.highlightIndex);
        assertEquals("Бдмр", HighScores.names[9]);
        assertEquals(1100, HighScores.scores[9]);

        DataInputStream ls = record("LS");
        // LS holds ten scores and then ten names, so nine of each are skipped to reach row 9.
        for (int i = 0; i < 9; i++) {
            ls.readInt();
        }
        assertEquals(1100, ls.readInt());
        for (int i = 0; i < 9; i++) {
            ls.readUTF();
        }
        assertEquals("Бдмр", ls.readUTF());

        DataInputStream rn = record("rn");
        // rn keeps two bytes before the name and one byte between the name and the score.
        rn.readByte();
        rn.readByte();
        assertEquals("Бдмр", rn.readUTF());
        rn.readByte();
        assertEquals(1100, rn.readInt());
        // Not first place: the table goes back to the menu.
        Phone.until(Phone.LEFT, () -> Phone.on(1));
    }
}
