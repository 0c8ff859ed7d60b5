/*
 * Draws one frame of a sprite sheet cut into a grid of equal tiles, numbered left to right and top
 * to bottom, with partial tiles at the right and bottom edges counted as frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledImage
{
  public int x;
  public int y;
  public int tileWidth;
  public int tileHeight;
  public int frameIndex;
  public int[] frameOrder;
  public Image image;

  public TiledImage(byte[] data, Image img, int width, int height)
  {
    image = img;
    tileWidth = width;
    tileHeight = height;
    int n = frameCount();
    frameOrder = new int[n];
    for (int i = 0; i < n; ++i)
      frameOrder[i] = i;
  }

  /**
   * Frame numbers below 0 or past the end are clamped to the first or last frame.
   */
  public final void setFrame(int frame)
  {
    if (frame < 0)
    {
      frameIndex = 0;
      return;
    }
    if (frame >= frameOrder.length)
    {
      frameIndex = frameOrder.length - 1;
      return;
    }
    frameIndex = frame;
  }

  public final void setPosition(int newX, int newY)
  {
    x = newX;
    y = newY;
  }

  public final int frameCount()
  {
    int perRow = (image.getWidth() + tileWidth - 1) / tileWidth;
    return perRow * ((image.getHeight() + tileHeight - 1) / tileHeight);
  }

  public final void draw(Graphics g)
  {
    // frameOrder maps a frame number to a tile; after construction the mapping is the identity.
    int idx = frameOrder[frameIndex];
    int perRow = (image.getWidth() + tileWidth - 1) / tileWidth;
    GameScreen.resetClip();

    // Example: a 40-pixel-wide image with 16-pixel tiles has 3 tiles per row, so tile 4 is row 1,
    // column 1, with its source at (16,16).
    int row = idx / perRow;
    int col = idx - row * perRow;
    col *= tileWidth;

    row *= tileHeight;
    int clip_h = tileHeight;
    if (y + tileHeight > 156)
      clip_h = 156 - y;

    // The clip keeps only this tile, trimmed at the bottom of the 156-pixel screen and at the left
    // edge when x is negative. Drawing the whole image shifted by the tile's source position then
    // puts that tile at (x,y).
    if (x < 0)
      g.setClip(0, y, tileWidth + x, clip_h);
    else
      g.setClip(x, y, tileWidth, clip_h);

    g.drawImage(image, x - col, y - row, Graphics.TOP | Graphics.LEFT);
    GameScreen.resetClip();
  }
}
