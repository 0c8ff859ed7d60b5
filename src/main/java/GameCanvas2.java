/*
 * Routes key presses, key releases and the two soft commands to TerMidlet, with the left and right
 * commands mapped to key codes -6 and -7. Painting stores the Graphics in GameCanvas.graphics
 * before TerMidlet.renderFrame. Hiding the active canvas pauses the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends Canvas implements CommandListener
{
	public GameCanvas2()
	{
		setCommandListener(this);
	}

	public final void keyPressed(int keyCode)
	{
		TerMidlet.instance.handleKey(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		TerMidlet.instance.clearKey(keyCode);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == TerMidlet.leftCommand)
			TerMidlet.instance.handleKey(-6);
		else if (command == TerMidlet.rightCommand)
			TerMidlet.instance.handleKey(-7);
	}

	public final void paint(Graphics g)
	{
		GameCanvas.graphics = g;
		TerMidlet.renderFrame();
	}

	public final void hideNotify()
	{
		if (TerMidlet.canvas == this)
		{
			// Screen type 8 also raises the pause overlay flag.
			if (TerMidlet.screenType == 8)
				GameCanvas.showingPause = true;

			TerMidlet.paused = true;
		}
	}
}
