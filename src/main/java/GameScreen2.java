/*
 * A full-screen canvas that passes key presses and releases to TerMidlet.instance and paints by
 * copying TerMidlet.backBuffer at the top-left, swallowing any Throwable. When hidden while it is
 * TerMidlet's current canvas, it sets TerMidlet.paused, and GameScreen.paused as well when
 * screenType is 8.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen2 extends Canvas {
    public GameScreen2() {
        this.setFullScreenMode(true);
    }

    public final void keyPressed(final int keyCode) {
        try {
            // Key code -1 reaches handleKey as -12; every other code passes unchanged.
            TerMidlet.instance.handleKey(keyCode == -1 ? -12 : keyCode);
        } catch (Throwable t) {}
    }

    public final void paint(final Graphics g) {
        try {
            g.drawImage(TerMidlet.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Throwable t) {}
    }

    public final void keyReleased(final int keyCode) {
        try {
            TerMidlet.instance.clearKey(keyCode);
        } catch (Throwable t) {}
    }

    public final void hideNotify() {
        if (TerMidlet.canvas == this) {
            if (TerMidlet.screenType == 8) {
                GameScreen.paused = true;
            }
            TerMidlet.paused = true;
        }
    }
}
