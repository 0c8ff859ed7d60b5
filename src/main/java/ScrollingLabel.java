import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollingLabel {
	
	/**
	 * Flags_Confirmed is set by the select keys and cleared by -7, and handleKey returns 1 or 0
	 * to match.
	 */
	private static final int
		Flags_Scrollbar = 1 << 2,
		Flags_ReserveLine = 1 << 4,
		Flags_Confirmed = 1 << 9;
	
	/**
	 * Left of the region.
	 */
	public int x = 0,
	/**
	 * Top of the region.
	 */
	y = 0,
	/**
	 * Width of the region.
	 */
	width = 128, 
	/**
	 * Height of the region.
	 */
	height = 127;
	public int rowHeight,
		barOffset, barLength,
	direction, scrollPos, speed, animTime, slide;
	public int lineCount, visibleLines;
	public int flags;
	public String text;
	public String[] lines;

	public final void reset() { direction = 0; }
	
	public final void paint(Graphics g) {
		int marginLeft = 1;
		// Stop scrolling at either end of the text.
		if( direction == -1 ) {
			if( slide + visibleLines < lineCount ) ;
			else direction = 0;
		}
		else if( direction == 1 ) {
			if( slide > 0 ) ;
			else direction = 0;
		}
		
		// A step starts only after the previous one ends: speed 3 for 5 frames is 15 pixels, one
		// line. direction -1 moves toward later lines and stays set until an end or reset().
		if( speed == 0 ) {
			speed = 3 * direction;
			barOffset -= rowHeight * direction;
			slide -= direction;
		}
		scrollPos += speed;
		animTime += Math.abs(speed);
		if( animTime >= 15 ) {
			speed = 0;
			animTime = 0;
		}
		int viewportHeight = height,
				x1 = x + width,
				width_ = width - 1, height_ = height - 1;
		g.setClip(x, y, x1, y + height);
		g.setColor(0x00FFFFFF);
		g.fillRect(x, y, width, height);
		for(int y_ = 0; y_ < 127; y_ += 64) {
			for(int x_ = 0; x_ < 128; x_ += 64) {
				g.drawImage(ListPicker.tileImage, x_, y_, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setColor(0, 0, 0);
		g.drawRect(x + 1, y + 1, width_ - 1, height_ - 1);
		g.setColor(/* Color.White */ 0xFFFFFF);
		g.drawRect(x, y, width_ - 1, height_ - 1);
		if( (flags & Flags_Scrollbar) == Flags_Scrollbar ) {
			g.setColor(0, 0, 0);
			g.fillRect(x1 - 5, y, 5, height_);
			g.setColor(/* Color.White */ 0xFFFFFF);
			g.drawRect(x1 - 4, y + 1, 2, height_ - 2);
			// Thumb.
			g.drawLine(x1 - 3, y + barOffset + 1, x1 - 3, y + barOffset + barLength);
		}
		g.setClip(x + marginLeft, y + 2, x1 - 4, y + viewportHeight - 4);
		int lineY = y + 3 - 1;
		// scrollPos -30 gives line 2 drawn at y 2 + 30 - 30 = 2.
		int line = -(scrollPos / 15);
		lineY += line * 15 + scrollPos;
		Font f = g.getFont();
		for(; lineY < height && line < lines.length; lineY += 15, line++) {
			int x_ = x + ((width - f.stringWidth(lines[line])) >> 1) + marginLeft;
			if( lineY > -15 && lineY < 127 ) {
				// Shadow, then the text.
				g.setColor(0);
				g.drawString(lines[line], x_ - 1, lineY + 1, Graphics.LEFT | Graphics.TOP);
				g.setColor(/* Color.Yellow */ 0x00FFFF00);
				g.drawString(lines[line], x_ - 2, lineY, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	public final int handleKey(int key)
	{
		switch( key ) {
			case -7:
				flags &= ~Flags_Confirmed;
				return 0;
			case -6:
			case Canvas.FIRE:
				flags |= Flags_Confirmed;
				return 1;
			case Canvas.UP:
			case Canvas.DOWN:
			case '2':
			case '8':
				if( (flags & Flags_Scrollbar) == Flags_Scrollbar ) {
					direction = (key == Canvas.DOWN || key == '8') ? -1 : 1;
				}
				break;
		}
		return -1;
	}

	public ScrollingLabel(int flags_, String text_) {
		flags = flags_ | Flags_Scrollbar;
		text = text_;
		direction = 0;
		
		lineCount = 0;
		Vector v = new Vector();
		int c = 0, start = 0, end;
		// Leading spaces are skipped.
		while( start < text.length() ) {
			while( start < text.length() - 1 ) {
				c = text.charAt(start);
				if( c != ' ' ) break;
				start++;
			}
			end = wrapAt(start);
			
			String s = text.substring(start, end);
			v.addElement(s);
			
			start = end;
			// Skips the space or newline where the line broke; a word cut inside goes on as is.
			if( start < text.length() && text.charAt(start) <= ' ' ) start++;
		}
		lineCount = v.size();
		text = null;
		
		scrollPos = 0;
		animTime = 0;
		speed = 0;
		barOffset = 0;
		slide = 0;
		// With height 127 this is 121 / 15 = 8 lines, or 7 with Flags_ReserveLine.
		visibleLines = (height - 6) / 15;
		if( (flags & Flags_ReserveLine) != 0 ) {
			visibleLines--;
		}
		
		// The scrollbar is dropped when lineCount is at most visibleLines.
		if( lineCount - visibleLines <= 0 ) {
			flags &= ~Flags_Scrollbar;
		}
		// Text must give at least one line, or this division fails. Example: 20 lines give
		// rowHeight 125 / 20 = 6 and a bar of 6 * 8 + 5 = 53.
		rowHeight = (height - 2) / lineCount;
		barLength = rowHeight * visibleLines;
		barLength += (height - 2) % lineCount;
		if( rowHeight <= 0 ) {
			// Too many lines to fit into the viewport.
			rowHeight = 1;
			barLength = 1;
		}
		lines = new String[lineCount];
		v.copyInto(lines);
		if( ListPicker.tileImage == null ) {
			ListPicker.tileImage = GameCanvas.loadImage(106);
		}
	}

	/**
	 * The returned value is exclusive: `substring (start, end)'
	 * does not include the character at offset <code>end</code>.  
	 */
	private final int wrapAt(int start) {
		// A line breaks once the summed proportionalFont width passes width - 7. The end moves back
		// to the last space so words stay whole, unless the line has no space.
		int ai = 0;
		int end = text.length() - 1, offset = start;
		int c, a;
		while( offset <= end ) {
			c = text.charAt(offset);
			if( c == '\n' || c == '\r' )
				return offset; // Exclusive.
			a = TerMidlet.proportionalFont.charWidth((char)c);
			ai += a;
			
			if( ai > width - 7 ) {
				offset--; // Inclusive.
				break;
			}
			offset++;
			if( offset <= end ) ;
			else break;
		}
		
		
		if( offset < end && text.charAt(offset) != ' ' ) {
			int i = offset;
			while( i > start ) {
				if( text.charAt(i) == ' ' ) {
					return i;
				}
				i--;
			}
			return offset + 1; // No space found: break inside the word.
		}
		
		return offset;
	}
	
	public final int getFlags() {
		return flags;
	}
	
	
}
