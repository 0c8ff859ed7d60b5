import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hierarchical menu. A group is a run of consecutive ids ending at one marked last. links[i] is
 * the first id of item i's child group. paint drives both drawing and key handling.
 */
public class ListPicker {
	
	/**
	 * Bit 7 marks the last item of a group. Bit 6 makes select return the item instead of entering
	 * it. Bit 2 hides the item.
	 */
	private static final int Attr_Last = 1 << 7;
	private static final int Attr_Leaf = 1 << 6;
	private static final int Attr_Hidden = 1 << 2;
	
	public byte[] flags, links;
	public int current, itemCount, selected, itemTotal,
		/**
		 * The y-coordinate of the selected item.
		 */
		targetOffset,
		/**
		 * The animated y-coordinate of the selected item.
		 */
		animOffset,
		/**
		 * Set by key input, used to shift the list as one action.
		 */
		pendingShift,
		visibleCount;
	public byte[] itemIds;
	
	public Image titleImage;
	public byte[] history;
	/**
	 * Static, so all instances share it. history[historyLength] is the direct parent of current.
	 */
	public static int historyLength;
	
	
	private final boolean isHidden(int idx) {
		if( (flags[idx] & Attr_Hidden) == 0 ) return false;
		else return true;
	}
	
	public final void setHidden(int idx, boolean hidden_) {
		if( hidden_ ) flags[idx] |= Attr_Hidden;
		else flags[idx] &= ~Attr_Hidden;
	}
	
	private final boolean isLast(int idx) {
		if( (flags[idx] & Attr_Last) != 0 ) return true;
		else return false;
	}
	
	/**
	 * Only ids below id are scanned, so a parent must have a lower id than its children. 0 is
	 * returned both for children of item 0 and when no parent is found, so item 0 acts as the
	 * root.
	 */
	private final int findParent(int id) {
		// The children of item pi run from links[pi] up to the next item marked last;
		// links[pi] <= 0 means pi has no children.
		int li;
		for(int pi = 0; pi < id; pi++) {
			li = links[pi];
			if( li > 0 ) {
				for(; true; li++) {
					if( li == id ) return pi;
					if( isLast(li) ) break;
				}
			}
		}
		return 0;
	}
	
	public ListPicker(int rsrcId) {
		byte[] temp = GameCanvas.loadRecordData(rsrcId);
		
		titleImage = GameCanvas.loadImage(84);
		
		// Record layout is one unsigned count byte, then count flag bytes, then count link bytes.
		int i = 0;
		itemCount = temp[i++] & 0xFF;
		flags = new byte[  itemCount ];
		System.arraycopy(temp, i, flags, 0, itemCount);
		i += itemCount;
		links = new byte[  itemCount ];
		System.arraycopy(temp, i, links, 0, itemCount);
		
		// commit writes up to 4 ancestors plus a 0, so menus nest at most 4 levels below the root.
		history = new byte[5];
		
		// Must run before enterFirst, which skips hidden items. Item 14 shows only when
		// soundSetting is 0, item 15 only otherwise.
		setHidden(14, GameCanvas.soundSetting != 0);
		setHidden(15, GameCanvas.soundSetting == 0);
		setHidden(16, true);
		setHidden(17, true);
		
		// Select the first visible item.
		enterFirst();
		
		tileImage = GameCanvas.loadImage(106);
		// Starts two tile widths off-screen. paint moves it 2 pixels per frame and pulls it back
		// one tile width on reaching 0, so the tiling always covers the screen.
		bgOffset = -( tileImage.getWidth() * 2 );
		
		// -1 makes the next paint snap animOffset to targetOffset.
		animOffset = -1;
		setHidden(8, true);
	}
	
	
	/**
	 * Next item in the same group, wrapping from the last item to the first.
	 */
	private final int nextInGroup(int id) {
		if( isLast(id) ) {
			do { id--; }
			while( !isLast(id) );
		}
		id++;
		return id;
	}
	
	/**
	 * A id list indirection is used to hide some elements.
	 *
	 */
	private final void layout(int height_) {
		int pi = findParent(current), ci = links[pi], i = 0;
		itemTotal = 0;
		// Count how many items will be shown.
		for(i = ci; true; i++) {
			if( isHidden(i) ) ;
			else itemTotal++;
			if( isLast(i) ) break;
		}
		itemIds = new byte[  itemTotal ];
		i = 0;
		for(int n = ci; true; n++) {
			if( isHidden(n) ) ;
			else {
				itemIds[i++] = (byte)n;
				if( n == current ) selected = i - 1;
			}
			if( isLast(n) ) break;
		}
		
		visibleCount = height_ / TerMidlet.boldFont.getHeight();
		int paramSel = selected;
		if( itemTotal <= visibleCount ) {
			// All of the selectable elements are visible.
			targetOffset = ((height_ - (itemTotal * TerMidlet.boldFont.getHeight() )) >> 1)
			+ (selected * TerMidlet.boldFont.getHeight());
			return ;
		}
		else {
			// Keeps the selection on the middle row while scrolling. Example: 7 rows, 10 items,
			// selected 8 is past 6, so row 7 - 2 = 5, matching paint's window of items 3 to 9.
			int halfway = visibleCount / 2;
			if( paramSel > halfway ) {
				if( paramSel > itemTotal - 1 - halfway ) {
					// Near the end: the last item stays at the bottom.
					paramSel = visibleCount - (itemTotal - selected);
				}
				else paramSel = halfway;
			}
			targetOffset = paramSel * TerMidlet.boldFont.getHeight();
		}
	}
	/**
	 * With ancestors a (nearest), b, c, history is filled as a, b, c, 0 and swapped to 0, c, b, a.
	 * historyLength is 3, so history[3] = a.
	 */
	private final void commit(int id_) {
		int id = id_, i;
		i = 0;
		while( (id = findParent(id)) != 0 )
			history[i++] = (byte)id;
		history[i] = 0;
		
		// Reverse the sub-history: by parent order.
		int temp;
		for(int n = 0; n < ((i % 2) == 0 ? i >> 1 : (1 + i) >> 1); n++) {
			temp = history[n];
			history[n] = history[i - n];
			history[i - n] = (byte)temp;
		}
		
		historyLength = i;
		current = id_;
		
		TerMidlet.setScreenCommands(1);
	}
	
	/**
	 * Steps up one level. At the top level history[0] is 0.
	 */
	public final void goUp() {
		commit(history[historyLength]);
	}
	public int bgOffset;
	public static Image tileImage;
	public final int paint(Graphics g) {
		g.setClip(0, 0, 128, 127);
		int itemAreaTop = 1 + titleImage.getHeight() + 1;
		int itemAreaHeight = 127 - itemAreaTop;
		
		int keyState = TerMidlet.pressedKey;
		if( keyState != -1 ) return handleKey(keyState);
		
		int tw = tileImage.getWidth(), th = tileImage.getHeight();
		
		for(int y = bgOffset; y < 127; y += th)
			for(int x = bgOffset; x < 128; x += tw) {
				g.drawImage(tileImage, x, y, Graphics.LEFT | Graphics.TOP);
			}
		bgOffset += 2;
		if( bgOffset >= 0 ) bgOffset -= tileImage.getWidth();
		
		g.setColor(/*Color.Black*/ 0);
		g.fillRect(0, 0, 128, titleImage.getHeight());
		g.drawImage(titleImage, (128 - titleImage.getWidth()) >> 1, 0, Graphics.LEFT | Graphics.TOP);
		
		layout(itemAreaHeight);
		g.setClip(0, itemAreaTop - 1, 128, itemAreaTop + 1 + (visibleCount * TerMidlet.boldFont.getHeight()));
		int itemCount4show = visibleCount, startItem, y;
		if( itemTotal <= visibleCount ) {
			y = itemAreaTop + (((itemAreaHeight - (itemTotal * TerMidlet.boldFont.getHeight()))) >> 1);
			startItem = 0;
			itemCount4show = itemTotal;
		}
		else {
			y = itemAreaTop;
			startItem = selected - visibleCount / 2;
			if( startItem < 0 )
				startItem = 0;
			else if( startItem > itemTotal - visibleCount )
				startItem = itemTotal - visibleCount;
			// pendingShift lasts one frame. The list is drawn half a row between its old and new
			// positions, with an extra row covering the gap.
			if( pendingShift < 0 ) {
				startItem--;
				// Extra item at the top.
				itemCount4show++;
			}
			else if( pendingShift > 0 ) {
				y -= TerMidlet.boldFont.getHeight();
				itemCount4show++;
			}
		}
		
		y += pendingShift;
		if( pendingShift != 0 ) pendingShift = 0;
		if( animOffset == -1 ) animOffset = targetOffset;
		
		// Moves half a font height per frame and clamps so it lands exactly on the target.
		if( animOffset != targetOffset ) {
			if( animOffset > targetOffset ) {
				animOffset -= TerMidlet.boldFont.getHeight() / 2;
				if( animOffset < targetOffset ) animOffset = targetOffset;
			}
			else {
				animOffset += TerMidlet.boldFont.getHeight() / 2;
				if( animOffset > targetOffset ) animOffset = targetOffset;
			}
		}
		
		g.setColor(/*Color.Black*/ 0);
		g.fillRect(0, itemAreaTop + animOffset - 1, 128, TerMidlet.boldFont.getHeight() + 2);
		g.setFont(TerMidlet.boldFont);
		
		while( itemCount4show > 0 ) {
			// Item id n takes its text from strings[88 + n].
			String itemText = GameCanvas.strings[88 + itemIds[startItem]];
			
			// Highlight the item under the selection bar.
			if( y == itemAreaTop + animOffset ) {
				g.setColor(/*Color.Red*/ 0x00FF0000);
			}
			else
				g.setColor(/* Color.White */ 0x00FFFFFF);
			g.drawString(itemText, /*x*/ 64, /*y*/ y, Graphics.TOP | Graphics.HCENTER);
			y += TerMidlet.boldFont.getHeight();
			itemCount4show--;
			startItem++;
		}
		
		g.setFont(TerMidlet.proportionalFont);
		g.setClip(0, 0, 128, 127);
		keyState = TerMidlet.pressedKey;
		if( keyState != -1 ) return handleKey(keyState);
		return -1;
	}
	
	
	private final void move(int key_) {
		int halfway = visibleCount / 2;
		
		// Ignored while a shift or slide is showing, so one press moves one item.
		if( pendingShift == 0 && animOffset == targetOffset ) {
			switch( key_ ) {
				case Canvas.UP:
				case '2':
					if( selected > 0 ) {
						if( (selected <= halfway) || (selected > itemTotal - halfway - 1) ) {
							// Near an end of the list: move the highlight instead of scrolling.
							targetOffset -= TerMidlet.boldFont.getHeight();
						}
						else pendingShift = TerMidlet.boldFont.getHeight() / 2;
						selected--;
					}
					break;
				case Canvas.DOWN:
				case '8':
					if( selected < itemTotal - 1 ) {
						if( selected < halfway || selected >= itemTotal - halfway - 1 ) {
							// Near an end of the list: move the highlight instead of scrolling.
							targetOffset += TerMidlet.boldFont.getHeight();
						}
						else pendingShift = -TerMidlet.boldFont.getHeight() / 2;
						selected++;
					}
					break;
			}
			
			current = itemIds[selected];
		}
		else return; // An animation is in progress.
	}
	
	
	/**
	 * links[0] is the first top-level item. At least one item of that group must be visible,
	 * because the scan does not stop at the group end.
	 */
	private final void enterFirst() {
		int id = 0;
		id = links[id];
		while( isHidden(id) ) id++;
		commit(id);
	}
	
	private final int handleKey(int key_) {
		switch( key_ ) {
			// At the top level, back commits and selects the last visible item. Otherwise it
			// returns to the parent.
			case -7:
				animOffset = -1;
				if( historyLength == 0 ) {
					commit(itemIds[itemTotal - 1]);
					return select();
				}
				commit(history[historyLength]);
				break;
			case -6:
			case Canvas.FIRE:
				return select();
			case Canvas.UP:
			case Canvas.DOWN:
			case '2':
			case '8':
				move(key_);
				break;
			case '#':
				TerMidlet.stopMidi(-1);
				break;
		}
		return -1;
	}
	
	/**
	 * @return The selected item if it is a leaf, otherwise -1 after entering its group.
	 */
	private final int select() {
		animOffset = -1;
		if( (flags[current] & Attr_Leaf) != 0 ) {
			return current;
		}
		else {
			// Enters the child group at its first visible item, wrapping with nextInGroup. If every
			// child is hidden, nothing is committed.
			int id0 = links[current], id = id0;
			do {
				if( !isHidden(id) ) {
					commit(id);
					break;
				}
				id = nextInGroup(id);
			}
			while( id != id0 ); // Repeat until the same element is encountered
		}
		return -1;
	}
	
}
