/*
 * Shows a ChoiceModel as a popup list drawn over the current screen. layout measures the widest
 * label and the tallest icon to size the rows and the box. visibleRows decides whether a scrollbar
 * is needed, and moveTo keeps selected and scrollOffset within range. paintList draws the window
 * of rows that starts at scrollOffset. Keys move the selection, and commands hand the selected id
 * to model.select. onTick scrolls a selected label sideways when it is too long to fit.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class ChoiceScreen extends LayoutConstants {
   public ChoiceModel model;
   /**
    * Index of the highlighted entry in model.entries, not its id.
    */
   private int selected;
   /**
    * Index of the first entry drawn in the box.
    */
   private int scrollOffset;
   /**
    * Content width without the scrollbar; popupWidth is the box width including it.
    */
   private int width;
   private int left;
   private int top;
   private int popupWidth;
   private int visibleHeight;
   private int rowHeight;
   private int iconWidth;
   /**
    * Pixel offset of the selected label while it scrolls; scrollTicks counts ticks since that
    * offset last changed.
    */
   private int textScroll;
   private int scrollTicks;

   public ChoiceScreen(ChoiceModel model) {
      this.model = model;
      this.setup("S2", "S2", "v", false);
   }

   protected final void initSelection() {
      // Starts from the model's cursor; layout later clamps it through moveTo.
      this.selected = this.model.cursor;
      this.textScroll = this.scrollTicks = 0;
   }

   private static int clampValue(int value, int min, int max) {
      return Math.max(min, Math.min(value, max));
   }

   /**
    * 布局 ： 行高、宽度计算
    */
   protected final void layout() {
      this.textScroll = this.scrollTicks = 0;
      Font font = Canvas.listFont;
      this.rowHeight = font.getHeight();
      this.iconWidth = 0;
      int entryCount = this.model.entries.size();
      int maxLabelWidth = 0;

      for (int idx = 0; idx < entryCount; ++idx) {
         ListEntry entry = this.model.getEntry(idx);
         if (entry.label != null) {
            if (entry.extra != null) {
               this.rowHeight = Math.max(this.rowHeight, entry.extra.height);
               this.iconWidth = Math.max(this.iconWidth, entry.extra.width);
            }

            int w = font.stringWidth(entry.label);
            maxLabelWidth = Math.max(maxLabelWidth, w);
         }
      }

      int padding = 4;
      // The popup is at least two fifths of the screen wide, e.g. 96 pixels on a 240-pixel screen,
      // or wider for a longer label.
      int desiredWidth = Math.max((LayoutConstants.width() << 1) / 5, maxLabelWidth);
      // One extra pixel per row leaves room for the gap between rows, and minRowHeight is the
      // floor.
      this.rowHeight = Math.max(this.rowHeight + 1, LayoutConstants.minRowHeight);
      if (this.iconWidth > 0) {
         // When any entry has an icon, the icon column is at least as wide as a row is tall.
         this.iconWidth = Math.max(this.iconWidth, this.rowHeight);
      }

      // Example: screen 240, widest label 80, no icons: max(96, 80) = 96, then 96 + 0 + 2 + 4 =
      // 102, which is then clamped between minPopupWidth and the screen width minus the scrollbar
      // and margins.
      this.width = clampValue(desiredWidth + this.iconWidth + 2 + padding, LayoutConstants.minPopupWidth, LayoutConstants.width() - (6 + LayoutConstants.scrollbarWidth + padding));
      int viewportHeight = this.getViewHeight();
      int viewportWidth = LayoutConstants.width();
      // Tall enough for every row, or capped 10 pixels below the view height when the rows do not
      // fit.
      this.visibleHeight = Math.min(viewportHeight - 10, this.rowHeight * this.model.entries.size());
      // A scrollbar is only needed when there are more entries than whole rows fit; it widens the
      // box by scrollbarWidth.
      boolean needScrollbar = this.model.entries.size() > this.visibleRows();
      int popupArrowWidth = needScrollbar ? this.width + LayoutConstants.scrollbarWidth : this.width;
      this.popupWidth = clampValue(popupArrowWidth, viewportWidth / 3, viewportWidth - 4 - 10);
      this.left = (viewportWidth - this.popupWidth) / 2;
      // The box is centred horizontally but sits a third of the way down the free vertical space.
      this.top = (viewportHeight - this.visibleHeight) / 3;
      // Reclamps the selection and scroll position for the new row count.
      this.moveTo(this.selected);
   }

   private int visibleRows() {
      // Counts only whole rows, e.g. visibleHeight 150 and rowHeight 20 give 7 rows, never more
      // than there are entries.
      return Math.min(this.visibleHeight / this.rowHeight, this.model.entries.size());
   }

   protected final int[] computeBounds() {
      int rows = this.visibleRows();
      // The scrollbar is placed just right of the content width, and its height spans the visible
      // rows.
      int[] bounds = Canvas.scrollbarBounds(this.left + this.width, this.top, LayoutConstants.scrollbarWidth + 1, rows * this.rowHeight + 1, rows, this.model.entries.size());
      // scrollbarBounds may return null, in which case nothing is patched.
      if (bounds != null) {
         bounds[6] = this.scrollOffset;
      }

      return bounds;
   }

   public final void refresh() {
      this.layout();
      this.invalidate();
   }

   public final int getSelectedId() {
      // On an empty model, or with selected out of range, this yields -10000.
      return this.model.getIdAt(this.selected);
   }

   protected final void paintList(Canvas g) {
      int itemCount = this.model.entries.size();
      int visibleRows = this.visibleRows();
      boolean scrollable = itemCount > visibleRows;
      int boxLeft = this.left;
      int boxTop = this.top;
      int boxWidth = this.popupWidth;
      // The extra pixel lets the bottom border line fit inside the box.
      int boxHeight = this.rowHeight * visibleRows + 1;
      this.paintBackground(g);
      g.resetClip();
      g.fillColored(boxLeft, boxTop, boxWidth, boxHeight, (byte)29);
      g.drawColored(boxLeft, boxTop, boxWidth, boxHeight, (byte)30);
      // The clip is one pixel larger than the box so the right and bottom border lines still draw.
      g.setClip(boxLeft, boxTop, boxWidth + 1, boxHeight + 1);
      if (scrollable) {
         g.drawScrollbar(this.computeBounds(), (byte)30);
      }

      int padding = 2;
      int glyphGap = 4;
      Font font = Canvas.listFont;
      // Matches the contentWidth that onTick uses, so the label scrolls exactly when it overflows
      // this column.
      int textWidth = this.width - (this.iconWidth + padding + glyphGap);
      int iconCenterX = boxLeft + padding + this.iconWidth / 2;
      int iconCenterY = boxTop + 1 + (this.rowHeight - 1) / 2;
      int textLeft = boxLeft + padding + this.iconWidth + padding;
      // Top of the text, so the font sits vertically centred in the row below its one-pixel top
      // gap.
      int textCenterY = boxTop + 1 + (this.rowHeight - 1) / 2 - font.getHeight() / 2;
      g.setFont(font);
      // moveTo keeps scrollOffset at or below entries minus visibleRows, so every row drawn below
      // has an entry.
      int entryIndex = this.scrollOffset;

      for (int i = visibleRows; i > 0; --i) {
         // Each row gets its own clip, because boxTop advances at the end of the loop.
         g.setClip(boxLeft, boxTop, this.width + 1, this.rowHeight + 1);
         boolean isSelected = this.selected == entryIndex;
         if (isSelected) {
            g.setColor((byte)32);
            Canvas.adjustColor(Canvas.paletteColor((byte)32), -32);
            g.fillHighlight(boxLeft, boxTop, this.width - 1, this.rowHeight);
            g.setColor((byte)33);
            g.drawHighlight(boxLeft, boxTop, this.width - 1, this.rowHeight);
         }

         ListEntry entry = this.model.getEntry(entryIndex);
         g.drawIcon(entry.extra, iconCenterX, iconCenterY);
         // A narrower clip for the text column, so a scrolled label cannot draw over the icon.
         g.setClip(textLeft, boxTop + 1 - 1, textWidth, this.rowHeight - 1 + 2);
         if (entry.label == null) {
            // an entry without a label is drawn as a separator line
            int separatorY = boxTop + this.rowHeight / 2;
            int separatorLeft = boxLeft + 2;
            int separatorRight = boxLeft + this.width - 4;
            g.setColor((byte)30);
            g.drawLine(separatorLeft, separatorY, separatorRight, separatorY);
            g.drawLine(separatorLeft, separatorY + 1, separatorRight, separatorY + 1);
         } else {
            // 20 is Graphics.TOP | LEFT in MIDP, so x and y are the label's top-left corner.
            int anchor = 20;
            if (isSelected) {
               g.setColor((byte)34);
               // Only the selected label is shifted by textScroll.
               g.drawString(entry.label, textLeft - this.textScroll, textCenterY, anchor);
            } else {
               g.setColor((byte)31);
               g.drawString(entry.label, textLeft, textCenterY, anchor);
            }
         }

         boxTop += this.rowHeight;
         iconCenterY += this.rowHeight;
         textCenterY += this.rowHeight;
         ++entryIndex;
      }

   }

   private int clamp(int offset, int index) {
      int n = this.model.entries.size();
      // Returns offset + index limited to 0..n-1; on an empty model this still gives 0.
      return Math.max(Math.min(offset + index, n - 1), 0);
   }

   private void moveTo(int idx) {
      // Out-of-range targets such as page jumps stop at the first or last entry. Separators share
      // one id, so the selection goes by index.
      int index = this.clamp(idx, 0);
      if (this.selected != index) {
         this.selected = index;
         this.textScroll = this.scrollTicks = 0;
         this.invalidate();
      }

      int n = this.model.entries.size();
      int vis = this.visibleRows();
      boolean scrollable = n > vis;
      if (scrollable) {
         // Example: n = 20, vis = 7, selected = 10, scrollOffset = 0. This line raises the offset
         // to 5, so the selection is no lower than the second-last visible row.
         this.scrollOffset = Math.max(this.scrollOffset, this.clamp(this.selected, 2 - vis));
         // Keeps the window full: the offset never exceeds n - vis, which is 13 in the example.
         this.scrollOffset = Math.min(this.scrollOffset, this.clamp(n, -vis));
         // Keeps at least one row above the selection in view; the offset may be at most selected
         // - 1, which is 9 in the example, so 5 stands.
         this.scrollOffset = Math.min(this.scrollOffset, this.clamp(this.selected, -1));
      } else {
         // Every entry fits, so nothing scrolls.
         this.scrollOffset = 0;
      }

      this.invalidate();
   }

   protected final void onCommand(int cmd) {
      switch (cmd) {
         // 1048592 closes without choosing; 1048594 hands the selected id to the model, which
         // decides whether to close.
         case 1048592:
            this.close();
            break;
         case 1048594:
            int id = this.getSelectedId();
            this.model.select(this, id);
      }

   }

   protected final boolean isTransient() {
      return false;
   }

   protected final void onKey(int key, int gameKey, int eventType) {
      // Event type 3 is ignored entirely. The stepping game keys act on every other type, and the
      // digit and command keys act only on type 1.
      if (3 != eventType) {
         int step;
         switch (gameKey) {
            case 1048587:
            case 1048588: {
               boolean forward = 1048588 == gameKey;
               int count = this.model.entries.size();
               // Wraps in both directions: stepping back adds count - 1, e.g. with 5 entries, (0 +
               // 4) % 5 = 4.
               this.moveTo((this.selected + (forward ? 1 : count - 1)) % count);
               break;
            }
            default:
               if (1 != eventType) {
                  break;
               }

               switch (key) {
                  // '1' jumps to the first entry, '3' and '9' page back and forward by one screen
                  // of rows, and '7' jumps to the last entry; moveTo clamps any overshoot.
                  case 49:
                     this.moveTo(0);
                     break;
                  case 51:
                  case 57:
                     step = this.visibleRows();
                     boolean backward = 51 == key;
                     if (backward) {
                        step = -step;
                     }

                     this.moveTo(this.selected + step);
                     break;
                  case 55:
                     this.moveTo(this.model.entries.size() - 1);
                     break;
                  case 1048578:
                     this.sendCommand(1048592);
                     break;
                  default:
                     // Keys with no digit meaning fall back to their game key: 1048585 and 1048589
                     // choose, and 1048586 cancels.
                     switch (gameKey) {
                        case 1048585:
                        case 1048589:
                           this.sendCommand(1048594);
                           break;
                        case 1048586:
                           this.sendCommand(1048592);
                     }
               }
         }

      }
   }

   // Scrolls the selected label horizontally when it does not fit.
   protected final void onTick(long tick) {
      ++this.scrollTicks;
      // Scrolling starts after 8 idle ticks; once textScroll is nonzero it advances on every tick.
      if (this.textScroll != 0 || this.scrollTicks >= 8) {
         ListEntry entry = this.model.getEntry(this.selected);
         int textWidth = null == entry.label ? 0 : Canvas.listFont.stringWidth(entry.label);
         int contentWidth = this.width - (this.iconWidth + 2 + 4);
         if (textWidth > contentWidth) {
            // Example: label 200 pixels wide, column 100. The label moves 10 pixels per tick; at
            // textScroll 160, 260 > 250, so it holds for 4 ticks and then snaps back to 0.
            if (this.textScroll + contentWidth > textWidth + 50) {
               if (this.scrollTicks < 4) {
                  return;
               }

               this.textScroll = 0;
            } else {
               this.textScroll += 10;
            }

            // Resetting the ticks means the label again waits 8 ticks before scrolling restarts
            // from 0.
            this.scrollTicks = 0;
            this.invalidate();
         }

      }
   }
}
