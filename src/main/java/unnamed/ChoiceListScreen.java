/*
 * Shows a centered pop-up list of a ChoiceModel's entries, with optional icons, separator rows, a
 * scrollbar and keyboard navigation. layout measures the font and icons to size the rows and the
 * box, then calls selectIndex, which clamps the selection and picks topIndex so the selected row
 * stays in view. paintList draws from topIndex using those cached metrics. Keys move, page, jump
 * to the ends, pick or close, and picking hands the selected entry's id to the model through
 * select. onTick slides an over-long selected label sideways, and any selection change resets that
 * slide.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChoiceListScreen extends LayoutConstants {
  private static final int KEY_DOWN = 1048588;
  private static final int KEY_UP = 1048587;
  private static final int KEY_DPAD_CANCEL = 1048586;
  private static final int KEY_DPAD_OK = 1048585;
  private static final int KEY_ONE = 49;
  private static final int KEY_SEVEN = 55;
  private static final int KEY_NINE = 57;
  private static final int KEY_THREE = 51;
  private ChoiceModel model;
  /**
   * Index of the entry drawn in the first visible row.
   */
  private int topIndex;
  /**
   * Index of the selected entry, kept within 0..size-1 by selectIndex.
   */
  private int selected;
  /**
   * Pixels the selected label is shifted left; onTick advances it, and selection changes and
   * layout reset it to 0.
   */
  private int scrollTick;
  /**
   * Ticks since the last scroll step or selection change; onTick waits for 8 before starting and 4
   * before restarting.
   */
  private int idleTicks;
  /**
   * Geometry cached by layout and read by paintList, onTick and selectIndex, so layout must run
   * before any of them.
   */
  private int originX;
  private int originY;
  private int boxWidth;
  private int viewHeight;
  private int rowHeight;
  private int columnWidth;
  private int markWidth;

  /**
   * Depends on viewHeight and rowHeight, so layout sets both before anything calls this.
   */
  private int visibleRowCount() {
    return Math.min(this.viewHeight / this.rowHeight, model.entries.size());
  }

  public ChoiceListScreen(ChoiceModel model) {
    this.model = model;
    this.setup("P2", "P2", "v", false);
  }

  @Override
  protected final void initSelection() {
    // Starts at the model's cursor; the selectIndex call in layout clamps it if it is out of
    // range.
    this.selected = this.model.cursor;
    this.scrollTick = 0;
    this.idleTicks = 0;
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(value, max));
  }

  @Override
  protected final void layout() {
    this.scrollTick = 0;
    this.idleTicks = 0;
    Font font = Canvas.listFont;
    this.rowHeight = font.getHeight();
    int maxLabelWidth = 0;
    this.markWidth = 0;
    int count = this.model.entries.size();

    // Only labeled entries count toward row height, icon width and label width; entries with a
    // null label are drawn as separators.
    for (int index = 0; index < count; ++index) {
      ListEntry entry = this.model.getEntry(index);
      if (null != entry.label) {
        Icon icon;
        if (null != (icon = entry.extra)) {
          this.rowHeight = Math.max(this.rowHeight, icon.height);
          this.markWidth = Math.max(this.markWidth, icon.width);
        }

        maxLabelWidth = Math.max(maxLabelWidth, font.stringWidth(entry.label));
      }
    }

    // The text column is at least two fifths of the screen width: on a 240-pixel screen with
    // 60-pixel labels it is 96.
    int contentWidth = Math.max((LayoutConstants.width() << 1) / 5, maxLabelWidth);
    this.rowHeight = Math.max(this.rowHeight + 1, 0);
    if (this.markWidth > 0) {
      // When any icon exists, the icon column is at least as wide as a row is tall.
      this.markWidth = Math.max(this.markWidth, this.rowHeight);
    }

    // Adds the icon column and 2+4 pixels of padding, then keeps the result between minPopupWidth
    // and the screen width less margins and scrollbar; 96 pixels of text with no icons gives 102
    // before clamping.
    this.columnWidth = clamp(contentWidth + this.markWidth + 2 + 4, LayoutConstants.minPopupWidth, LayoutConstants.width() - (6 + LayoutConstants.scrollbarWidth + 4));
    int screenHeight = getViewHeight();
    int screenWidth = LayoutConstants.width();
    // The list is as tall as all rows or the screen less 10 pixels, whichever is smaller;
    // visibleRowCount on the next line depends on it.
    this.viewHeight = Math.min(screenHeight - 10, this.rowHeight * this.model.entries.size());
    // The scrollbar width is added only when not every entry fits, and the box stays between a
    // third of the screen and the screen less 14 pixels.
    this.boxWidth = clamp(model.entries.size() > this.visibleRowCount() ? this.columnWidth + LayoutConstants.scrollbarWidth : this.columnWidth, screenWidth / 3, screenWidth - 4 - 10);
    this.originX = (screenWidth - this.boxWidth) / 2;
    // Horizontally centered, and placed one third of the way down the spare height.
    this.originY = (screenHeight - this.viewHeight) / 3;
    this.selectIndex(this.selected);
  }

  public final void relayout() {
    this.layout();
    this.invalidate();
  }

  /**
   * Only swaps the model; the cached geometry still describes the old entries until layout runs
   * again.
   */
  public final void setModel(ChoiceModel model) {
    this.model = model;
  }

  public final int getSelectedValue() {
    return model.getIdAt(this.selected);
  }

  @Override
  protected final void paintList(Canvas graphics) {
    int entryCount = model.entries.size();
    int rowCount = this.visibleRowCount();
    boolean scrollable = entryCount > rowCount;
    int listWidth = this.boxWidth;
    // Covers only whole visible rows, so it can be shorter than viewHeight.
    int listHeight = this.rowHeight * rowCount + 1;
    int selectedIndex = this.selected;
    int top = this.originY;
    int left = this.originX;
    paintBackground(graphics);
    graphics.resetClip();
    graphics.fillColored(left, top, listWidth, listHeight, (byte)29);
    graphics.drawColored(left, top, listWidth, listHeight, (byte)30);
    // The extra pixel keeps the right and bottom outline edges inside the clip.
    graphics.setClip(left, top, listWidth + 1, listHeight + 1);
    if (scrollable) {
      int[] bounds = Canvas.scrollbarBounds(left + this.columnWidth, top, LayoutConstants.scrollbarWidth + 1, listHeight, rowCount, entryCount);
      bounds[6] = this.topIndex;
      graphics.drawScrollbar(bounds, (byte)30);
    }

    Font font = Canvas.listFont;
    // Same text width that onTick compares labels against.
    int textWidth = this.columnWidth - (this.markWidth + 2 + 4);
    int iconX = left + 2 + this.markWidth / 2;
    int iconY = top + 1 + (this.rowHeight - 1) / 2;
    int textX = left + 2 + this.markWidth + 2;
    int textY = top + 1 + (this.rowHeight - 1) / 2 - font.getHeight() / 2;
    int rowY = top;
    graphics.setFont(font);

    // Walks rowCount rows from topIndex, counting rowCount down while index, rowY, iconY and textY
    // advance together.
    for (int index = this.topIndex; rowCount > 0; --rowCount) {
      // The row clip keeps the highlight and icon out of the scrollbar area.
      graphics.setClip(left, rowY, this.columnWidth + 1, this.rowHeight + 1);
      if (selectedIndex == index) {
        graphics.setColor((byte)32);
        graphics.fillHighlight(left, rowY, this.columnWidth - 1, this.rowHeight);
        graphics.setColor((byte)33);
        graphics.drawHighlight(left, rowY, this.columnWidth - 1, this.rowHeight);
      }

      ListEntry entry;
      graphics.drawIcon((entry = this.model.getEntry(index)).extra, iconX, iconY);
      // Narrower clip so long or shifted labels are cut off at the text area's edges.
      graphics.setClip(textX, rowY + 1 - 1, textWidth, this.rowHeight - 1 + 2);
      if (null == entry.label) {
        // Separator line
        int lineY = rowY + this.rowHeight / 2;
        graphics.setColor((byte)30);
        graphics.drawLine(left + 2, lineY, left + this.columnWidth - 4, lineY);
        graphics.drawLine(left + 3, lineY + 1, left + this.columnWidth - 3, lineY + 1);
      } else {
        if (selectedIndex == index) {
          graphics.setColor((byte)34);
          graphics.drawString(entry.label, textX - this.scrollTick, textY, Graphics.TOP | Graphics.LEFT);
        } else {
          graphics.setColor((byte)31);
          graphics.drawString(entry.label, textX, textY, Graphics.TOP | Graphics.LEFT);
        }
      }

      rowY += this.rowHeight;
      iconY += this.rowHeight;
      textY += this.rowHeight;
      ++index;
    }

  }

  private int clampIndex(int index, int offset) {
    // Adds the offset, then clamps to 0..size-1; with an empty model the upper bound is -1 and the
    // result is 0.
    return Math.max(Math.min(index + offset, model.entries.size() - 1), 0);
  }

  /**
   * Resets the label slide only when the selection actually moves. With more entries than rows,
   * topIndex is at least selected+2-rowCount so one row shows below the selection, at most
   * entryCount-rowCount so the last page is full, and at most selected-1 so one row shows above
   * it. Example: 10 entries, 4 rows, selected 6, topIndex 0 gives max(0,4)=4, min(4,6)=4,
   * min(4,5)=4, showing entries 4 to 7.
   */
  private void selectIndex(int index) {
    int newIndex = this.clampIndex(index, 0);
    if (this.selected != newIndex) {
      this.selected = newIndex;
      this.scrollTick = 0;
      this.idleTicks = 0;
      this.invalidate();
    }

    int entryCount = model.entries.size();
    int rowCount = this.visibleRowCount();
    if (entryCount > rowCount) {
      this.topIndex = Math.min(Math.min(Math.max(this.topIndex, this.clampIndex(this.selected, 2 - rowCount)), this.clampIndex(entryCount, -rowCount)), this.clampIndex(this.selected, -1));
    } else {
      this.topIndex = 0;
    }

    // Repaints even when the selection is unchanged, since topIndex may have moved.
    this.invalidate();
  }

  @Override
  protected final void onKey(int key, int gameKey, int type) {
    // Events of type 3 are ignored entirely.
    if (3 == type) {
      return;
    }

    switch (gameKey) {
      // Up and down act on every other event type and wrap: with 5 entries, up from 0 gives
      // (0+4)%5 = 4.
      case KEY_UP: 
      case KEY_DOWN: {
        boolean forward = KEY_DOWN == gameKey;
        int count = model.entries.size();
        this.selectIndex((this.selected + (forward ? 1 : count - 1)) % count);
        break;
      }
      default: {
        // Every other key acts only on events of type 1.
        if (1 != type) {
          return;
        }

        switch (key) {
          case KEY_ONE: {
            this.selectIndex(0);
            break;
          }
          case KEY_SEVEN:  { // seven is abstracted as "end"
            this.selectIndex(model.entries.size() - 1);
            break;
          }
          case KEY_THREE: 
          case KEY_NINE: {
            int pageSize = this.visibleRowCount();
            // Paging moves by one screen of rows and stops at the ends, because selectIndex clamps
            // instead of wrapping.
            if (KEY_THREE == key) {
              pageSize = -pageSize;
            }

            this.selectIndex(this.selected + pageSize);
            break;
          }
          case 1048576: {
            this.activate(this.getSelectedValue());
            return;
          }
          case 1048577:
          case 1048578:
          case 1048579: {
            close();
            return;
          }
          default: {
            // Codes not matched as keys are checked again as game keys for pick and close.
            switch (gameKey) {
              case KEY_DPAD_OK:
              case 1048589: {
                this.activate(this.getSelectedValue());
                break;
              }
              case KEY_DPAD_CANCEL: {
                close();
              }
            }
          }
        }
      }
    }
  }

  // Scrolls the selected label horizontally when it is wider than its column
  protected final void onTick(long tick) {
    ++this.idleTicks;
    // Sliding starts only after 8 idle ticks; once under way every tick steps 10 pixels, because
    // idleTicks is reset after each step.
    if (this.scrollTick != 0 || this.idleTicks >= 8) {
      String label = model.getEntry(this.selected).label;
      int labelWidth = null == label ? 0 : Canvas.listFont.stringWidth(label);
      int available = this.columnWidth - (this.markWidth + 2 + 4);
      if (labelWidth > available) {
        // Once past the label's end plus 50 pixels, wait 4 ticks, then jump back to 0, which needs
        // 8 more ticks to start again. Example: a 150-pixel label in 100 pixels slides to 110,
        // where 110+100 exceeds 200.
        if (this.scrollTick + available > labelWidth + 50) {
          if (this.idleTicks < 4) {
            return;
          }

          this.scrollTick = 0;
        } else {
          this.scrollTick += 10;
        }

        this.idleTicks = 0;
        this.invalidate();
      }
    }
  }

  private void activate(int value) {
    this.model.select(this, value);
  }
}
