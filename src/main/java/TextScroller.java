import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextScroller {
    public int scrollPos;
    public int stepCount;
    public int stepDelta;
    public int flags;
    public int markerY;
    public int markerHeight;
    public int direction;
    public int slideIndex;
    public int visibleLines;
    public int lineSpacing;
    public int lineCount;
    public String text;
    public String[] lines;
    public int originX = 0;
    public int originY = 0;
    public int width = 132;
    public int height = 156;

    public final void reset() {
        direction = 0;
    }

    /**
     * direction -1 scrolls toward later lines and 1 toward earlier ones. It stays set until an end
     * is reached or reset() clears it.
     */
    public final void draw(Graphics g) {
        if (direction == -1) {
            if (slideIndex + visibleLines >= lineCount)
                direction = 0;
        } else if (direction == 1 && slideIndex <= 0)
            direction = 0;

        // Each step starts here: the marker and slideIndex move one line, then scrollPos changes
        // by 2 per frame until 14 pixels, one line, have accumulated.
        if (stepDelta == 0) {
            stepDelta = 2 * direction;
            markerY -= lineSpacing * direction;
            slideIndex -= direction;
        }

        scrollPos += stepDelta;
        stepCount += Math.abs(stepDelta);
        if (stepCount >= 14) {
            stepCount = 0;
            stepDelta = 0;
        }

        int clipHeight = height;
        g.setClip(originX, originY, originX + width, originY + height);
        g.setColor(16777215);
        g.fillRect(originX, originY, width, height);


        // Tiles are laid on a fixed 64-pixel grid, whatever the image size.
        int bgTileSize = 64;
        for (int y = 0; y < 156; y += bgTileSize) {
            for (int x = 0; x < 132; x += bgTileSize) {
                g.drawImage(TextWheel.background, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0, 0, 0);
        g.drawRect(originX + 1, originY + 1, width - 1 - 1, height - 1 - 1);
        g.setColor(16777215);
        g.drawRect(originX, originY, width - 1 - 1, height - 1 - 1);
        if ((flags & 4) == 4) {
            // Scroll bar with position marker
            g.setColor(0, 0, 0);
            g.fillRect(originX + width - 5, originY, 5, height - 1);
            g.setColor(16777215);
            g.drawRect(originX + width - 5 + 1, originY + 1, 5 - 3, height - 1 - 2);
            g.drawLine(originX + width - 3, originY + markerY + 1, originX + width - 3, originY + markerY + markerHeight);
        }
        g.setClip(originX + 1, originY + 2, originX + width - 4, originY + clipHeight - 4);
        int textX = originX + 1;
        int textY = originY + 3;
        // This is the first line at least partly visible. Example: scrollPos -30 gives lineIdx 2
        // drawn at textY-2.
        int lineIdx = -(scrollPos / 14);
        int y = textY + (lineIdx * 14 + scrollPos);
        Font font = g.getFont();

        for (; y < height && lineIdx < lines.length; y += 14, lineIdx++) {
            int x = textX + (width - font.stringWidth(lines[lineIdx]) >> 1);
            if (y > -14 && y < 156) {
                g.setColor(0);
                // A black copy offset down and to the right sits under the yellow text as a
                // shadow.
                g.drawString(lines[lineIdx], x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(16776960);
                g.drawString(lines[lineIdx], x - 2, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Returns the exclusive end of the line that starts at start. That end is a newline, the last
     * space before the first character that passes width-7, that character itself when the line
     * has no space, or the end of the text. The caller skips a space or newline at that index.
     */
    private final int findLineEnd(int start) {
        int length = text.length() - 1;
        int i = start;
        int lineWidth = 0;

        while (i <= length) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r')   return i;
            lineWidth += TerMidlet.proportionalFont.charWidth(c);
            if (lineWidth > width - 7) {
                --i;
                break;
            }
            if (++i > length) break;
        }

        // Break at the last space instead of in the middle of a word
        if (i < length && text.charAt(i) != ' ') {
            for (int j = i; j > start; --j) {
                if (text.charAt(j) == ' ') return j;
            }
            return i + 1;
        } return i;
    }

    public TextScroller(int flags, String text) {
        this.flags = flags;
        this.flags |= 4;
        this.text = text;
        direction = 0;
        lineCount = 0;
        // Each line takes at least one character, so the text length bounds the line count.
        String[] parsed = new String[this.text.length()];

        for (int pos = 0; pos < this.text.length(); ++lineCount) {
            int lineStart;
            for (lineStart = pos; lineStart < this.text.length() - 1 && this.text.charAt(lineStart) == ' '; ++lineStart);

            int lineEnd = findLineEnd(lineStart);
            parsed[lineCount] = this.text.substring(lineStart, lineEnd);
            pos = lineEnd;
            // Skips the space or newline where the line broke; a word cut inside goes on as is.
            if (pos < this.text.length() && this.text.charAt(pos) <= ' ') ++pos;
        }

        this.text = null;
        this.scrollPos = 0;
        this.stepCount = 0;
        this.stepDelta = 0;
        this.markerY = 0;
        this.slideIndex = 0;
        this.visibleLines = (this.height - 6) / 14;
        if ((this.flags & 16) == 16) {
            --this.visibleLines;
        }

        // Bit 4 (the scroll bar) is cleared when the lines fit within visibleLines.
        if (this.lineCount - this.visibleLines <= 0) {
            this.flags &= ~4;
        }

        // The text must give at least one line, since lineCount is the divisor. Example: 20 lines
        // give spacing 154/20=7 and a marker of 7*10+14=84.
        this.lineSpacing = (this.height - 2) / this.lineCount;
        this.markerHeight = this.lineSpacing * this.visibleLines;
        this.markerHeight += (this.height - 2) % this.lineCount;
        // Past 154 lines, spacing would be 0.
        if (this.lineSpacing <= 0) {
            this.lineSpacing = 1;
            this.markerHeight = 1;
        }

        this.lines = new String[this.lineCount];

        for (int i = 0; i < this.lineCount; ++i) {
            this.lines[i] = parsed[i];
        }

        if (TextWheel.background == null) {
            TextWheel.background = GameScreen.loadImage(106);
        }

    }

    public final int handleKey(int keyCode) {
        switch (keyCode) {
            case -12:
                // -12 clears bit 512 and returns 0; the confirm keys set it and return 1.
                this.flags &= ~512;
                return 0;
            case -4:
            case Canvas.FIRE:
                this.flags |= 512;
                return 1;
            case Canvas.UP:
            case Canvas.DOWN:
            case '2':
            case '8':
                if ((this.flags & 4) == 4)
                    if (keyCode == Canvas.DOWN || keyCode == '8')
                        this.direction = -1;
                    else
                        this.direction = 1;
                break;
        }
        return -1;
    }

    public final int getFlags() {
        return this.flags;
    }
}
