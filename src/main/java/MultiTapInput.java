/*
 * Runs a multi-tap text entry screen: paint draws the title, the centred message lines and then
 * the typed input, while handleKey routes key codes to confirm, erase or appendDigit. paintInput
 * draws at the drawY that paint leaves behind, so it only lines up when called from paint.
 * appendDigit shares lastKey, tapIndex and the two key times, deciding whether a press cycles the
 * last character or adds a new one. The select keys set state to 1 only once the input is longer
 * than three characters.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Multi-tap text entry screen.
 *
 */
public final class MultiTapInput {

	public String title;
	public String[] lines;
	public int tick, drawY, lineHeight = 19;
	public String input = "";
	public int state;
	
	/**
	 * In milliseconds, since it is compared with a difference of System.currentTimeMillis values.
	 */
	public static long multiTapTimeout = 1000L;
	public long prevKeyTime;
	public long keyTime;
	/**
	 * -123 matches no digit 0 to 9, so the next digit always starts a new character.
	 */
	public int lastKey = -123;
	public int tapIndex = -1;
	
	private final String removeLastChar(String input_) {
		if( input_.length() == 0 ) {
			return input_; // Nothing to erase.
		}
		else if( input_.length() == 1 ) {
			return ""; // Erase the single content.
		}
		else {
			return input_.substring(0, input_.length() - 1);
		}
	}
	
	
	public MultiTapInput(String title, String[] lines, String input) {
		state = 100;
		this.title = title;
		this.lines = lines;
		this.input = input;
		
		lineHeight = TerMidlet.boldFont.getHeight() + 1;
		keyTime = System.currentTimeMillis();
	}
	
	public final void paint(Graphics g) {
		// Drives the cursor blink and wraps to 0 after 10000 frames.
		if( tick < 1000 * 10 ) tick++;
		else tick = 0;
		
		GameCanvas.drawTitleScreen(
				title, null);
		// Draw text, centered.
		g.setColor(0xEBEFF8);
		
		// Counts lines up to the last non-empty one, so trailing blank lines do not shift the
		// block.
		drawY = lines.length;
		while( lines[drawY - 1].length() == 0 ) drawY--;
		
		// Centres the lines plus one extra row for the input around y 63; for example, 3 lines at
		// lineHeight 13 give 63 - 4 * 13 / 2 = 37.
		drawY = 63 - (drawY + 1) * lineHeight / 2;
		
		int i = 0;
		for(i = 0; i < lines.length; i++) {
			if( lines[i].length() == 0 ) continue; // skip.
			g.drawString(lines[i],
					64, drawY, Graphics.TOP | Graphics.HCENTER);
			drawY += lineHeight;
		}
		
		paintInput(g);
	}
	
	public final void handleKey(int key_) {
		switch( key_ ) {
			case -6:
			case Canvas.FIRE:
				if( input.length() > 3 ) {
					state = 1;
				}
				break;
			case -8:
			case -7:
				if( input.length() > 0 ) {
					input = removeLastChar(input);
				}
				// The next press starts a new character, even on the same key.
				lastKey = -123;
				break;
				
			default:
				if( key_ >= '0' && key_ <= '9' ) {
					appendDigit(key_);
				}
		}
	}

	public final boolean appendDigit(int key_) {
		int digit = key_ - '0';
		prevKeyTime = keyTime;
		keyTime = System.currentTimeMillis();
		// Only a repeat of the same digit within multiTapTimeout cycles; the 6-character cap
		// applies to new characters, not to cycling.
		if( lastKey == digit && (keyTime - prevKeyTime) <= multiTapTimeout ) {
			// Same key again within the timeout: cycle the last character.
			tapIndex = (tapIndex + 1) % GameCanvas.strings[111 + digit].length();
			input = replaceLastChar( input, GameCanvas.strings[111 + digit].charAt(tapIndex) );
		}
		else {
			if( input.length() >= 6 ) {
				return false;
			}
			else {
				// The first character starts at index 0 of the key's list, later ones at (length +
				// 1) / 2; for example, a list of length 4 starts at index 2.
				tapIndex = ( input.length() > 0 ?
					((GameCanvas.strings[111 + digit].length() + 1) / 2) :
					0 ) ;
				input += GameCanvas.strings[111 + digit].charAt(tapIndex);
			}
		}
		lastKey = digit;
		return true;
	}
	
	public final void onKeyRelease(int keyCode) {
	}


	private final String replaceLastChar(String str, char ch_) {
		if( str.length() > 1 ) {
			return str.substring(0, str.length() - 1) + ch_;
		}
		else {
			return "" + ch_;
		}
	}


	public final void paintInput(Graphics g) {
		int lineHeight_ = TerMidlet.proportionalBoldFont.getHeight() + 1;
		// Centres the input within 120 pixels; when the text is wider, xx stays negative and the
		// text shifts left.
		int xx = 120 - TerMidlet.proportionalBoldFont.stringWidth(input);
		if( xx > 0 ) xx = xx >> 1;
		g.setFont(TerMidlet.proportionalBoldFont);
		g.setClip(4, drawY, 123, 50);
		g.drawString(input, xx + 4, drawY + 1, Graphics.LEFT | Graphics.TOP);
		g.drawLine(2 + xx, drawY + lineHeight_, 128 - xx, drawY + lineHeight_);
		GameCanvas.resetClip();
		// Blinking cursor after the text.
		if( (tick % 4) > 1 ) {
			g.fillRect(xx + TerMidlet.proportionalBoldFont.stringWidth(input) + 4, drawY - 1, 3, lineHeight_);
		}
	}

}
