import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.BeforeClass;
import org.junit.Test;

/** The bundle reader, the URL and body coding, ScrollingLabel's lines and MultiTapInput's keys. */
public class TextRulesTest {
    @BeforeClass
    public static void device() {
        Phone.startIdle();
    }

    @Test
    public void bundleReadsEntriesByPositionAndRejectsCutOnes() {
        byte[][] saved = GameCanvas.recordData;
        short[] ids = GameCanvas.recordIds;
        try {
            // Three entries, two of them non-empty: 0 holds {7, 8} and 2 holds {9}.
            assertTrue(GameCanvas.loadBundle(new byte[] {3, 2, 0, 2, 0, 0, 0, 1, 7, 8, 9}));
            assertArrayEquals(new short[] {0, 2}, GameCanvas.recordIds);
            assertArrayEquals(new byte[] {7, 8}, GameCanvas.loadRecordData(0));
            assertArrayEquals(new byte[] {9}, GameCanvas.loadRecordData(2));
            // Entry 1 is empty: the lookup goes on to the jar's own /001.d, a PNG.
            assertEquals(0x89, GameCanvas.loadRecordData(1)[0] & 0xff);
            assertFalse(GameCanvas.loadBundle(new byte[] {3, 2, 0, 2, 0, 0, 0, 1, 7, 8}));
            // More non-empty lengths than declared.
            assertFalse(GameCanvas.loadBundle(new byte[] {2, 1, 0, 1, 0, 1, 5, 6}));
        } finally {
            GameCanvas.recordData = saved;
            GameCanvas.recordIds = ids;
        }
    }

    @Test
    public void urlEncodingAndFetchedText() {
        GameCanvas game = TerMidlet.game;
        assertEquals("%41", game.urlEncode("A"));
        assertEquals("%0a%c3%a9", game.urlEncode("\né"));
        assertEquals("%d0%af%30", game.urlEncode("Я0"));
        assertEquals("", game.urlEncode(""));

        GameCanvas.downloadedData = "7,1,\n500,Я,".getBytes(StandardCharsets.UTF_8);
        assertEquals("7,1,\n500,Я,", game.readFetchedText());
        GameCanvas.downloadedData = new byte[] {(byte) 0xd0};
        assertNull(game.readFetchedText());
    }

    @Test
    public void labelBreaksAtSpacesAndNewlinesKeepingEveryCharacter() {
        String words = "Враги появляются в клетках поля три на три, стреляйте в них раньше, чем они в вас.";
        ScrollingLabel label = new ScrollingLabel(0, "  " + words + "\nКонец");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < label.lineCount - 1; i++) {
            assertTrue(TerMidlet.proportionalFont.stringWidth(label.lines[i]) <= 121);
            joined.append(i > 0 ? " " : "").append(label.lines[i]);
        }
        assertTrue(label.lineCount > 2);
        assertEquals(words, joined.toString());
        assertEquals("Конец", label.lines[label.lineCount - 1]);

        // A word wider than the line is cut inside, and no letter is lost.
        String word = "Ааааааааааааааааааааааааааааааааааааааааааа";
        label = new ScrollingLabel(0, word);
        assertEquals(word, String.join("", label.lines));
    }

    @Test
    public void labelScrollsOnlyWhenTheTextOverflows() {
        ScrollingLabel shortText = new ScrollingLabel(0, "Да");
        assertEquals(-1, shortText.handleKey('8'));
        assertEquals(0, shortText.direction);
        assertEquals(1, shortText.handleKey(Phone.LEFT));
        assertEquals(0, shortText.handleKey(Phone.RIGHT));

        // Nine lines, one more than the eight that show.
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            many.append("строка ").append(i).append('\n');
        }
        ScrollingLabel longText = new ScrollingLabel(0, many.toString());
        longText.handleKey('8');
        assertEquals(-1, longText.direction);
        longText.handleKey('2');
        assertEquals(1, longText.direction);
    }

    @Test
    public void multiTapCyclesWithinTheTimeoutAndCapsAtSix() {
        MultiTapInput in = new MultiTapInput("", new String[] {"x"}, "");
        in.handleKey('2');
        assertEquals("А", in.input);
        in.handleKey('2');
        in.handleKey('2');
        assertEquals("В", in.input);
        for (int i = 0; i < 7; i++) {
            in.handleKey('2');
        }
        // Nine characters on key 2: back to the first.
        assertEquals("А", in.input);
        // After the timeout the same key starts a new character, from the set's second half.
        in.keyTime -= 2000;
        in.handleKey('2');
        assertEquals("Аа", in.input);
        in.handleKey('3');
        in.handleKey('4');
        in.handleKey('5');
        in.handleKey('6');
        assertEquals("Аадимр", in.input);
        assertFalse(in.appendDigit('7'));
        assertEquals("Аадимр", in.input);
        // At the cap the last character still cycles.
        in.handleKey('6');
        assertEquals("Аадимс", in.input);

        in.handleKey(Phone.RIGHT);
        in.handleKey(-8);
        in.handleKey(Phone.RIGHT);
        assertEquals("Аад", in.input);
        // After an erase the same key at once starts a new character.
        in.handleKey('6');
        assertEquals("Аадр", in.input);
        in.handleKey(Phone.RIGHT);
        in.handleKey(Phone.LEFT);
        assertEquals(100, in.state);
        in.handleKey('9');
        in.handleKey(Phone.LEFT);
        assertEquals(1, in.state);
    }
}
