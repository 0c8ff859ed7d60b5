/*
 * Shows a hierarchical menu loaded from a resource: a count byte, then one flag byte and one
 * first-child byte per entry, with each group's entries at consecutive indices and the last one
 * carrying flag 0x80. Everything follows from the entry in selected. draw runs layout on every
 * frame, and layout rebuilds the shown items of that entry's group and where the highlight should
 * sit. move, select and the back key change the selection through commit, which also rebuilds the
 * root-to-parent history. draw returns the chosen entry when a final entry is confirmed and -1
 * otherwise.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextWheel
{
  public int itemCount;
  public int visibleRows;
  public byte[] items;
  public int index;
  public byte[] flags;
  public byte[] next;
  public int count;
  public Image header;
  public int targetOffset;
  public int scrollOffset;
  public static Image background;
  public int bgOffset;
  public static int historyLength;
  public byte[] history;
  public int selected;
  public int pendingShift;

  private final void enterFirst()
  {
    int index;
    // Starts at the root's first child and steps forward past hidden entries to the first shown
    // one.
    for (index = next[0]; isHidden(index); ++index);
    commit(index);
  }

  // Flag 0x80 marks the last entry of a group
  private final boolean isLast(int idx)
  {
    if ((flags[idx] & 128) != 0) return true;
    return false;
  }

  // Flag 0x04 marks an entry that is not shown
  private final boolean isHidden(int idx)
  {
    if ((flags[idx] & 4) == 0) return false;
    return true;
  }

  /**
   * Returns the entry whose child group holds idx, scanning only lower indices, so a parent must
   * sit before its children; entries with next 0 or below have no children. When nothing matches
   * it returns 0, the root, which also ends the walk in fillHistory.
   */
  private final int findParent(int idx)
  {
    int i = 0;
    for (int stop = idx; i < stop; ++i)
    {
      int start = next[i];
      if (start <= 0) continue;
      int child = start;
      while (true)
      {
        if (child == idx) return i;
        if (isLast(child)) break;
        ++child;
      }
    }
    return 0;
  }

  private final void commit(int idx)
  {
    fillHistory(idx);
    TerMidlet.setScreenCommands(1);
  }

  /**
   * Collects the ancestors of idx, nearest first, then appends root 0 and reverses, so the history
   * runs from the root to the parent. Example: parent 5 and grandparent 2 give [5,2,0], which
   * reverses to [0,2,5] with historyLength 2. The history holds five bytes.
   */
  private final void fillHistory(int idx)
  {
    int id = idx;
    int index = 0;
    for (int d = findParent(id); d != 0; d = findParent(id))
    {
      history[index++] = (byte)d;
      id = d;
    }
    history[index] = 0;
    for (int swaps = index % 2 == 0? index >> 1 : 1 + index >> 1, n = 0; n < swaps; ++n)
    {
      byte b = history[n];
      history[n] = history[index - n];
      history[index - n] = b;
    }
    TextWheel.historyLength = index;
    selected = idx;
  }

  public TextWheel(int i)
  {
    byte[] data = GameScreen.loadResourceBytes(i);
    header = GameScreen.loadImage(84);
    int index = 0;
    count = data[index++] & 255;
    flags = new byte[count];
    System.arraycopy(data, index, flags, 0, count);
    index += count;
    next = new byte[count];
    System.arraycopy(data, index, next, 0, count);
    history = new byte[5];
    // Entries 14 to 17 form two pairs, and the sound and vibration settings decide which entry of
    // each pair is shown.
    setHidden(14, GameScreen.soundSetting != 0);
    setHidden(15, GameScreen.soundSetting == 0);
    setHidden(16, GameScreen.vibrationSetting != 0);
    setHidden(17, GameScreen.vibrationSetting == 0);
    enterFirst();
    background = GameScreen.loadImage(106);
    bgOffset = -(background.getWidth() * 2);
    // -1 means the highlight has no position yet, so draw places it at targetOffset at once
    // instead of sliding it there.
    scrollOffset = -1;
    setHidden(8, true);
  }

  public final int draw(Graphics g)
  {
    g.setClip(0, 0, 132, 156);
    // i is the top of the list area, just below the header.
    int i = header.getHeight() + 2;
    int listHeight = 156 - i;

    int key = TerMidlet.pressedKey;
    if (key != -1)
      return handleKey(key);

    // Scrolling tiled background
    for (int y = bgOffset; y < 156; y += background.getHeight())
      for (int x = bgOffset; x < 132; x += background.getWidth())
        g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
    // The tiles move 2 pixels right and down per frame. Subtracting one tile width when the offset
    // reaches 0 keeps the offset negative, so the tiling never shows a gap.
    bgOffset += 2;
    if (bgOffset >= 0)
      bgOffset -= background.getWidth();

    g.setColor(0);
    g.fillRect(0, 0, 132, header.getHeight());
    g.drawImage(header, 132 - header.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);

    layout(listHeight);

    g.setClip(0, i - 1, 132, i + 1 + visibleRows * TerMidlet.boldFont.getHeight());
    int idx = 0;
    int row = 0;
    int y = i;
    int n = visibleRows;
    if (itemCount <= visibleRows)
    {
      y = i + (listHeight - itemCount * TerMidlet.boldFont.getHeight() >> 1);
      n = itemCount;
    }
    else
    {
      // Centers the selection in the window, clamped so the window never runs past either end.
      // Example: 10 items, 5 rows and index 8 give 6, which is clamped to 5.
      idx = index - visibleRows / 2;
      if (idx < 0)
        idx = 0;
      else if (idx > itemCount - visibleRows)
        idx = itemCount - visibleRows;
      // For one frame after a middle scroll, one extra row is drawn and the rows are moved by half
      // a row, so the list shows halfway between the old and new window. pendingShift is then
      // cleared.
      if (pendingShift < 0)
      {
        --idx;
        ++n;
      }
      else
      if (pendingShift > 0)
      {
        y -= TerMidlet.boldFont.getHeight();
        ++n;
      }
    }
    y += pendingShift;
    if (pendingShift != 0)
      pendingShift = 0;
    if (scrollOffset == -1)
      scrollOffset = targetOffset;
    // The highlight bar slides half a font height per frame toward targetOffset and stops exactly
    // on it.
    if (scrollOffset != targetOffset)
    {
      if (scrollOffset > targetOffset)
      {
        scrollOffset -= TerMidlet.boldFont.getHeight() / 2;
        if (scrollOffset < targetOffset) scrollOffset = targetOffset;
      }
      else
      {
        scrollOffset += TerMidlet.boldFont.getHeight() / 2;
        if (scrollOffset > targetOffset) scrollOffset = targetOffset;
      }
    }
    g.setColor(0);
    g.fillRect(0, i + scrollOffset - 1, 132, TerMidlet.boldFont.getHeight() + 2);
    g.setFont(TerMidlet.boldFont);
    int itemIdx = idx;
    while (row < n)
    {
      // The text for entry e sits at texts index 88 + e.
      String str = GameScreen.texts[89 + items[itemIdx] - 1];
      // A row is red only when it lines up exactly with the highlight bar, so no row is red while
      // the bar slides.
      g.setColor(y == i + scrollOffset? 16711680 : 16777215);
      g.drawString(str, 66, y, Graphics.TOP | Graphics.HCENTER);
      y += TerMidlet.boldFont.getHeight();
      ++row;
      ++itemIdx;
    }
    g.setFont(TerMidlet.proportionalFont);
    g.setClip(0, 0, 132, 156);
    // The key is read again after drawing, so a press seen here is handled after the frame has
    // been drawn.
    key = TerMidlet.pressedKey;
    if (key != -1)
      return handleKey(key);

    return -1;
  }

  private final int handleKey(int key)
  {
    switch (key)
    {
      case -12:
        scrollOffset = -1;
        // At the root level the back key commits and selects the group's last shown item.
        // Otherwise it commits the parent stored at history[historyLength], going up one level
        // with the parent highlighted.
        if (historyLength == 0)
        {
          commit(items[itemCount - 1]);
          return select();
        }
        commit(history[historyLength]);
        return -1;

      case -4:
      case Canvas.FIRE:
        return select();

      case '2':
      case '8':
      case Canvas.UP:
      case Canvas.DOWN:
        move(key);
        return -1;

      case '#':
        TerMidlet.stopMidi(-1);
        return -1;
    }
    return -1;
  }

  /**
   * Returns the entry after idx in its group. From the last entry it wraps to the first by walking
   * down to the preceding last-marker and stepping one past it.
   */
  private final int nextInGroup(int idx)
  {
    if (isLast(idx))
      do
        --idx;
      while (!isLast(idx));

    return ++idx;
  }

  private final int select()
  {
    scrollOffset = -1;
    // Flag 0x40 marks a final choice; otherwise descend into its group
    if ((flags[selected] & 64) == 0)
    {
      // Searches the child group from its first entry for a shown one, wrapping with nextInGroup.
      // When every entry is hidden the search ends back at origin and nothing is committed.
      int i = next[selected];
      int origin = i;
      do
      {
        if (!isHidden(i)) break;
        i = nextInGroup(i);
      } while(i != origin);

      if (!isHidden(i))
      {
        commit(i);
        return -1;
      }
      return -1;
    }
    return selected;
  }

  /**
   * idx is an entry index; this sets or clears that entry's hidden flag 0x04.
   */
  public final void setHidden(int idx, boolean hidden)
  {
    if (hidden)
    {
      flags[idx] |= 4;
      return;
    }
    flags[idx] &= ~4;
  }

  public final void goUp()
  {
    // history[historyLength] is the parent of the selected entry, so this moves up one level.
    commit(history[historyLength]);
  }

  private final void layout(int avail)
  {
    int sel = selected;
    // The items are the shown members of the selected entry's own group, found through its parent.
    int idx = findParent(sel);

    int i = next[idx];
    int start = i;

    itemCount = 0;
    while(true)
    {
      if(!isHidden(i)) itemCount++;

      if(isLast(i)) break; else i++;
    }
    items = new byte[itemCount];

    int j=0; i = start;

    while(true)
    {
      if(!isHidden(i))
      {
        items[j] = (byte)i;
        if(i == sel) index = j;
        j++;
      }
      if(isLast(i)) break; else i++;
    }
     visibleRows = avail / TerMidlet.boldFont.getHeight();

      // row is the highlight's row within the window: the index itself near the top, the middle
      // row in between, and a row counted from the bottom near the end. Example: 10 items, 5 rows
      // and index 8 give 5 - 2 = 3.
      int row = index;
      if (itemCount <= visibleRows)
      {
        targetOffset = (avail - itemCount * TerMidlet.boldFont.getHeight() >> 1) + index * TerMidlet.boldFont.getHeight();
        return;
      }

      int half = visibleRows / 2;
      if (row > half)
        if (row > itemCount - 1 - half)
          row = visibleRows - (itemCount - index);
        else
          row = half;

      targetOffset = row * TerMidlet.boldFont.getHeight();
  }

  private final void move(int key)
  {
    int half = visibleRows / 2;
    // Key presses are ignored until the previous move has finished animating.
    if (pendingShift != 0 || scrollOffset != targetOffset)
    {
      return;
    }
    switch (key)
    {
      case '2':
      case Canvas.UP:
        if (index > 0)
        {
          // Near either end of the list the highlight moves one row. In the middle the window
          // scrolls instead, with a half-row shift drawn for one frame.
          if (index <= half || index > itemCount - half - 1)
            targetOffset -= TerMidlet.boldFont.getHeight();
          else
            pendingShift = TerMidlet.boldFont.getHeight() / 2;

          --index;
        }

        break;

      case '8':
      case Canvas.DOWN:
        if (index < itemCount - 1)
        {
          if (index < half || index >= itemCount - half - 1)
            targetOffset += TerMidlet.boldFont.getHeight();
          else
          {
            pendingShift = -TerMidlet.boldFont.getHeight() / 2;
          }
          ++index;
        }
        break;
    }

    // layout picks up the new selected entry on the next draw.
    selected = items[index];
  }
}
