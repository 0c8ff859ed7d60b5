/*
 * Cuts an image into a grid of equal tiles and draws one, order[current], at the origin. paint
 * clips to the tile's rectangle and draws the whole image shifted, so only that tile shows.
 * Partial tiles at the right and bottom edges count as whole tiles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sliced into equally sized tiles, of which one is drawn at a time.
 */
public class TileStrip {
	
	public Image image;
	
	public int tileHeight, tileWidth;
	public int[] order;
	public int current;
	public int originX, originY;

	public TileStrip( byte[] data, Image img, int w /* tileWidth */, int h /* tileHeight */ ) {
		image = img;
		tileWidth = w;
		tileHeight = h;
		int count = tileCount();
		order = new int[ count ];
		for( int i = 0; i < count; i++ ) {
			order[ i ] = i;
		}
	}
	
	public final void paint( Graphics g ) {
		int tile = order[ current ];

		int columns = (image.getWidth() + tileWidth - 1) / tileWidth;
		GameCanvas.resetClip();
		// For example, with image width 50 and tileWidth 16 there are 4 columns, so tile 5 is row
		// 1, column 1, at source 16, 16.
		int rowIndex = tile / columns;
		int col = tile - rowIndex * columns; // %
		int sx = col * tileWidth, sy = rowIndex * tileHeight, sw = tileWidth;
		int sh = tileHeight;
		// Clips the height so nothing is drawn below y 127.
		if( originY + tileHeight > 127 ) {
			sh = 127 - originY;
		}
		
		// With a negative originX, the clip starts at 0 and narrows by the part that is off
		// screen.
		if( originX < 0 )
			g.setClip(0, originY, sw + originX, sh);
		else g.setClip(originX, originY, sw, sh);
		g.drawImage( image, originX - sx, originY - sy, Graphics.LEFT | Graphics.TOP );
		GameCanvas.resetClip();
	}
	
	
	/**
	 * Clamps slot into the range 0 to order.length - 1.
	 */
	public final void setCurrent( int slot ) {
		if( slot < 0 ) current = 0;
		else if( slot >= order.length ) current = order.length - 1;
		else current = slot;
	}

	
	public final void setOrigin( int x, int y ) {
		originX = x;
		originY = y;
	}
	
	public final int tileCount() {
		int columns = (image.getWidth() + tileWidth - 1) / tileWidth;
		int rows = (image.getHeight() + tileHeight - 1) / tileHeight;
		return columns * rows;
	}

}
