/*
 * Keeps a table of scores and player names in static parallel arrays, draws it as a scrolling
 * list, and stores it as record 1 of the "LS" record store. The constructor sizes the table by
 * mode: mode 0 holds ten rows loaded from the store, and mode 1 holds 99 rows that parseEntries
 * fills from comma-separated text. addScore inserts a score and saves the table, while findRank
 * reads the stored record directly to rank a score. The record holds every score as an int,
 * followed by every name as a UTF string.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class HighScores {
    /**
     * Set by callers of openStore and set back to null right after each closeRecordStore, so
     * saveScores can only be called after an openStore.
     */
    public static RecordStore recordStore;

    public static String title;

    /**
     * Shared by every instance and replaced by findRank when it builds defaults, so the table
     * built or loaded last is the one that gets drawn and saved.
     */
    public static int[] scores;

    /**
     * names[i] belongs to scores[i]; a null name is drawn as strings[48].
     */
    public static String[] names;

    public Image arrowImage;

    /**
     * Row count of the table; visibleRows is how many of those rows fit in the list at once.
     */
    public static int entryCount;

    public static int visibleRows;

    /**
     * Index of the first row drawn.
     */
    public int scrollOffset;

    /**
     * Row drawn in the bright color; -1 means no row is singled out, so every row is bright.
     */
    public static int highlightIndex = -1;

    public int rowHeight;

    public static DataInputStream reader;

    /**
     * Static so that the static resetScores can tell which defaults to write; findRank sets it to
     * 0.
     */
    public static int mode;

    public static int arrowWidth;

    /**
     * Half the arrow image height rounded up, so 7 gives 4; it clips the image to its upper or
     * lower half.
     */
    public static int halfArrowHeight;

    public static int arrowHeight;

    private static void openReader(byte[] data) {
        reader = new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Expected text is a player id, a 1-based highlight row, an optional message up to a newline,
     * then score,name pairs, with any run of commas as the separator. For example,
     * "12,3,Hi\n500,Ann,400,Bob" stores id 12, highlights row index 2, shows "Hi", and fills
     * scores 500 and 400 with the names Ann and Bob. A field with no digits reads as 0, names
     * cannot contain commas, and rows past the last pair keep their previous values.
     */
    public final void parseEntries(String data) {
        int pos = 0;
        int id = 0;
        int len = data.length();
        while (pos < len && data.charAt(pos) >= '0' && data.charAt(pos) <= '9') {
            id = id * 10 + (data.charAt(pos++) - '0');
        }
        while (pos < len && data.charAt(pos) == ',') {
            pos++;
        }
        GameCanvas.playerId = id;
        GameCanvas.saveProgress();
        int highlight = 0;
        while (pos < len && data.charAt(pos) >= '0' && data.charAt(pos) <= '9') {
            highlight = highlight * 10 + (data.charAt(pos++) - '0');
        }
        while (pos < len && data.charAt(pos) == ',') {
            pos++;
        }
        // A highlight of 0 becomes -1, so no row is singled out.
        setHighlight(highlight - 1);
        StringBuffer msg = new StringBuffer();
        while (pos < len && data.charAt(pos) != '\n') {
            msg.append(data.charAt(pos++));
        }
        // Skips the newline; when there is none this moves past the end, which simply ends the
        // entry loop.
        pos++;
        String extra = msg.toString().trim();
        if (extra.length() != 0) {
            // A non-blank message goes into a message box, which drawList shows in place of the
            // list until it is dismissed.
            TerMidlet.messageBox = new ScrollingLabel(0, extra);
        }
        for (int index = 0; pos < len && index < scores.length; index++) {
            int score = 0;
            while (pos < len && data.charAt(pos) >= '0' && data.charAt(pos) <= '9') {
                score = score * 10 + (data.charAt(pos++) - '0');
            }
            scores[index] = score;
            while (pos < len && data.charAt(pos) == ',') {
                pos++;
            }
            names[index] = "";
            while (pos < len && data.charAt(pos) != ',') {
                names[index] = names[index] + data.charAt(pos++);
            }
            while (pos < len && data.charAt(pos) == ',') {
                pos++;
            }
        }
    }

    /**
     * Modes 1 and 2 reserve space under the list for the player's own score, which drawList draws
     * there.
     */
    public HighScores(int listMode) {
        mode = listMode;
        arrowImage = GameCanvas.loadImage(111);
        arrowWidth = arrowImage.getWidth();
        arrowHeight = arrowImage.getHeight();
        // The arrow image is drawn in halves: the upper half marks rows above the view and the
        // lower half marks rows below it.
        halfArrowHeight = (arrowHeight + 1) / 2;
        scrollOffset = 0;
        if (mode == 0) {
            entryCount = 10;
            title = GameCanvas.strings[49];
        } else if (mode == 1) {
            entryCount = 99;
            if (mode == 1) {
                title = GameCanvas.strings[27];
            } else {
                title = GameCanvas.strings[96];
            }
        }
        scores = new int[entryCount];
        names = new String[entryCount];
        rowHeight = TerMidlet.proportionalFont.getHeight() + 2;
        visibleRows = entryCount;
        if (entryCount != 0) {
            // The list has 92 pixels, less a bold line plus 2 pixels when the player's score is
            // shown. If all rows fit, rowHeight is stretched to share the space; otherwise rows
            // keep their height and only as many as fit are shown. For example, rowHeight 14 with
            // 10 rows needs 140, so visibleRows becomes 92 / 14 = 6; with rowHeight 8 the rows
            // need 80, so each grows to 9 and all 10 show.
            int avail = 92;
            if ((mode == 1 || mode == 2) && GameCanvas.score > 0) {
                avail -= TerMidlet.boldFont.getHeight() + 2;
            }
            if (rowHeight * entryCount < avail) {
                rowHeight = avail / entryCount;
            } else {
                visibleRows = avail / rowHeight;
            }
            if (mode == 0) {
                // A failed load leaves the fresh arrays, with zero scores and null names drawn as
                // strings[48].
                try {
                    loadScores();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Draws one frame of the list and reads one key. It returns 1 when the list is confirmed with
     * -6 or FIRE and 0 otherwise, so the caller calls it again each frame.
     */
    public final int drawList(Graphics g) {
        if (TerMidlet.messageBox != null) {
            // Keys are cleared when the box closes, so the press that closed it is not read again
            // by the list.
            if (TerMidlet.messageDismissed()) {
                TerMidlet.pressedKey = -1;
                TerMidlet.keyCode = -1;
            }
            return 0;
        } else {
            int w = 128;
            int h = 127;
            GameCanvas.drawTitleScreen(title, title);
            int startY = 17;
            // The score column is as wide as six zero digits plus 4 pixels; the frame and the
            // column divider reach the bottom of the visible rows.
            int scoreColWidth = TerMidlet.proportionalFont.stringWidth("000000") + 4;
            g.setColor(6053620);
            g.drawLine(0, startY, w, startY);
            g.drawLine(0, startY + visibleRows * rowHeight, w, startY + visibleRows * rowHeight);
            g.drawLine(0, startY, 0, startY + visibleRows * rowHeight);
            g.drawLine(w - 1, startY, w - 1, startY + visibleRows * rowHeight);
            g.drawLine(w - scoreColWidth, startY, w - scoreColWidth, startY + visibleRows * rowHeight);
            g.setFont(TerMidlet.proportionalFont);
            int row;
            for (row = scrollOffset; row < entryCount && row < scrollOffset + visibleRows; row++) {
                // With a highlight set, only that row gets the bright color; with none, every row
                // does.
                if (highlightIndex >= 0 && highlightIndex != row) {
                    g.setColor(10526964);
                } else {
                    g.setColor(15462392);
                }
                g.drawString(String.valueOf(scores[row]), w - 2, startY + 2, Graphics.TOP | Graphics.RIGHT);
                // Clipping the name to the space left of the score column keeps long names out of
                // the scores; the full clip is restored before the row line is drawn.
                g.setClip(2, startY + 2, w - 2 - scoreColWidth, 20);
                g.drawString(new StringBuffer().append(row + 1).append(".").append(names[row] != null ? names[row] : GameCanvas.strings[48]).toString(), 2, startY + 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, w, h);
                startY += rowHeight;
                g.setColor(6053620);
                g.drawLine(0, startY, w, startY);
            }
            // When rows remain below the view, the clip covers the lower halfArrowHeight pixels
            // while the image sits arrowHeight above the bottom margin, so only the image's lower
            // half shows, in both corners.
            if (row < entryCount) {
                g.setClip(3, h - halfArrowHeight - 3, arrowWidth, halfArrowHeight);
                g.drawImage(arrowImage, 3, h - 3 - arrowHeight, Graphics.TOP | Graphics.LEFT);
                g.setClip(w - arrowWidth - 3, h - halfArrowHeight - 3, arrowWidth, halfArrowHeight);
                g.drawImage(arrowImage, w - arrowWidth - 3, h - 3 - arrowHeight, Graphics.TOP | Graphics.LEFT);
            }
            if (scrollOffset > 0) {
                g.setClip(3, 3, arrowWidth, halfArrowHeight);
                g.drawImage(arrowImage, 3, 3, Graphics.TOP | Graphics.LEFT);
                g.setClip(w - arrowWidth - 3, 3, arrowWidth, halfArrowHeight);
                g.drawImage(arrowImage, w - arrowWidth - 3, 3, Graphics.TOP | Graphics.LEFT);
            }
            // The reserved line under the list shows the player's name and score, with the name
            // clipped to leave room for the score.
            if ((mode == 1 || mode == 2) && GameCanvas.score > 0) {
                g.setClip(0, 0, w, h);
                g.setFont(TerMidlet.boldFont);
                g.setColor(15462392);
                String scoreStr = new StringBuffer().append(":").append(GameCanvas.score).toString();
                g.drawString(scoreStr, w - 2, h - 16 - 2, Graphics.BOTTOM | Graphics.RIGHT);
                g.setClip(2, 0, w - 3 - TerMidlet.boldFont.stringWidth(scoreStr), h);
                g.drawString(GameCanvas.playerName, 2, h - 16 - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            // keyCode takes precedence over pressedKey when both are set.
            int keys = TerMidlet.keyCode;
            if (keys == -1) {
                keys = TerMidlet.pressedKey;
            }
            if (keys == -6 || keys == Canvas.FIRE) {
                return 1;
            }
            // The list moves one row for each frame in which the key is seen; scrolling down stops
            // once the last row is visible.
            if (keys == Canvas.UP || keys == '2') {
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            } else if ((keys == Canvas.DOWN || keys == '8') && scrollOffset + visibleRows < entryCount) {
                scrollOffset++;
            }
            return 0;
        }
    }

    /**
     * Returns the 0-based place a score would take in the stored top ten: the index of the first
     * stored score it strictly beats, -1 if it beats none, and 0 if the store cannot be read. With
     * stored scores 5500, 5000, 4500 and so on, 5200 gives 1 and 5000 gives 2, because a tie does
     * not beat.
     */
    public static int findRank(int score) {
        byte[] data;
        try {
            recordStore = openStore("LS", true);
            // An empty store first gets a default mode-0 table. This replaces the shared scores,
            // names and mode, and saveScores closes the store, so it is opened again before
            // reading.
            if (recordStore.getNumRecords() == 0) {
                scores = new int[10];
                names = new String[10];
                mode = 0;
                resetScores();
                saveScores();
                recordStore = openStore("LS", false);
            }
            data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            return 0;
        }
        // The record starts with the ten scores as big-endian ints
        for (int j = 0; j < 10; j++) {
            int num = 0;
            for (int k = 0; k < 4; k++) {
                num = (num << 8) | (data[4 * j + k] & 255);
            }
            if (score > num) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Reads scores.length ints and then the same number of UTF names, the layout that saveScores
     * writes. A store without a record gets the default table saved instead, and saveScores closes
     * the store opened here.
     */
    private final void loadScores() throws Exception {
        recordStore = openStore("LS", true);
        if (recordStore.getNumRecords() > 0) {
            byte[] data = recordStore.getRecord(1);
            if (data != null) {
                openReader(data);
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = reader.readInt();
                }
                for (int i = 0; i < scores.length; i++) {
                    names[i] = reader.readUTF();
                }
                recordStore.closeRecordStore();
                recordStore = null;
                return;
            }
        }
        resetScores();
        saveScores();
    }

    public static void deleteStore(String storeName) throws Exception {
        RecordStore.deleteRecordStore(storeName);
    }

    /**
     * Finds the first row whose score newScore strictly beats, so a tie goes below the older
     * entry. Rows from that slot down move one place and the last row drops off. For example, with
     * 5500, 5000, 4500, adding 4800 gives slot 2: old rows 2 to 8 become 3 to 9 and old row 9 is
     * lost.
     */
    public final void addScore(int newScore, String name) {
        int slot = 0;
        while (slot < scores.length && newScore <= scores[slot]) {
            slot++;
        }
        if (slot < scores.length) {
            int k = scores.length - 1;
            while (k > slot) {
                scores[k] = scores[k - 1];
                names[k] = names[k - 1];
                k--;
            }
            scores[slot] = newScore;
            names[slot] = name;
        }
        // The new row is highlighted, and the list scrolls forward from the top until that row
        // falls inside the visible rows.
        highlightIndex = slot;
        scrollOffset = 0;
        while (highlightIndex - scrollOffset >= visibleRows) {
            scrollOffset++;
        }
        // Save failures are ignored; the table in memory still holds the new entry.
        try {
            recordStore = openStore("LS", true);
            saveScores();
        } catch (Exception e) {
        }
    }

    /**
     * recordStore must already be open. The first save adds the record, which in a new store gets
     * id 1; later saves replace record 1. The store is closed afterwards, so every save needs a
     * fresh openStore.
     */
    private static void saveScores() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            for (int k = 0; k < scores.length; k++) {
                out.writeInt(scores[k]);
            }
            for (int j = 0; j < scores.length; j++) {
                out.writeUTF(names[j]);
            }
        } catch (IOException e) {
        }
        byte[] bytes = buf.toByteArray();
        if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(bytes, 0, bytes.length);
        } else {
            recordStore.setRecord(1, bytes, 0, bytes.length);
        }
        recordStore.closeRecordStore();
        recordStore = null;
    }

    /**
     * Mode 0 gets names from strings 38 onward and descending scores. The loop fills from the last
     * row up while the score grows by 500, so row 9 gets 1000 and row 0 gets 5500. Other modes get
     * strings[48] and 0 in every row.
     */
    private static void resetScores() {
        int fillScore = 1000;
        for (int i = names.length - 1; i >= 0; i--) {
            if (mode == 0) {
                names[i] = GameCanvas.strings[38 + i];
                scores[i] = fillScore;
            } else {
                names[i] = GameCanvas.strings[48];
                scores[i] = 0;
            }
            fillScore += 500;
        }
    }

    /**
     * Scrolls only forward, never back, and always returns true. With visibleRows 6, row 8 and
     * offset 0, the offset ends at 3.
     */
    public final boolean setHighlight(int row) {
        highlightIndex = row;
        while (highlightIndex - scrollOffset >= visibleRows) {
            scrollOffset++;
        }
        return true;
    }

    /**
     * With create true a missing store is created; with false, opening a missing store throws.
     */
    public static RecordStore openStore(String storeName, boolean create) throws Exception {
        return RecordStore.openRecordStore(storeName, create);
    }

    /**
     * Selects the strip frame, places the strip at x, y and paints it.
     */
    public static void drawItem(Graphics g, TileStrip strip, int x, int y, int frame) {
        strip.setCurrent(frame);
        strip.setOrigin(x, y);
        strip.paint(g);
    }

    /**
     * Shows a w by h region of img, starting at srcX, srcY, at position x, y: the clip bounds the
     * region and the image is drawn shifted back by the source offset. The height is cut to the
     * image rows left below srcY and to the 127-pixel screen bottom. For example, image height 50,
     * srcY 40 and h 20 give 10, and y 120 cuts that to 7. A negative x narrows the clip so it
     * starts at 0.
     */
    public static void drawClippedImage(Graphics g, Image img, int x, int y, int anchor, int srcX, int srcY, int w, int h) {
        int maxH = img.getHeight() - srcY;
        if (h < maxH) {
            maxH = h;
        }
        if (y + maxH > 127) {
            maxH = 127 - y;
        }
        if (x < 0) {
            g.setClip(0, y, w + x, maxH);
        } else {
            g.setClip(x, y, w, maxH);
        }
        g.drawImage(img, x - srcX, y - srcY, anchor);
    }
}
