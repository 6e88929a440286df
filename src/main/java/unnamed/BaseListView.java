/*
 * Provides an abstract list screen of variable-height rows below a title bar. Subclasses supply
 * the row count, the heights, the painting and which rows are selectable. The class keeps a cursor
 * and a pixel scroll offset and keeps the cursor row in view. beginUpdate and endUpdate calls
 * nest, and only the outermost endUpdate reloads the rows and lays them out again. paintList draws
 * the visible rows clipped to the row area, then the loading marker, the footer and the scrollbar,
 * and paints the title bar last so it covers any row drawn under it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen of rows under a title bar. Up and down move the cursor over the selectable rows, fire
 * selects; subclasses give the rows and paint them.
 */
public abstract class BaseListView extends LayoutConstants {
    /**
     * Index 0 is used for the rows and index 1 (bold) for the title. setFontStyle swaps the whole
     * array.
     */
    public Font[] fonts = Canvas.fonts;
    public int cursor;
    /** With 1, a row taller than the view scrolls before the cursor leaves it. */
    public int mode;
    /**
     * While false, paintList draws "..." below the last row.
     */
    public boolean loaded = true;
    private String title;
    private Icon[] titleIcons;
    /**
     * The pixel offset of the row area, never negative.
     */
    private int scroll;
    /**
     * The nesting depth of beginUpdate calls.
     */
    private int updates;

    public BaseListView(String title) {
        this.title = title;
    }

    protected abstract int getItemCount();

    protected abstract int getItemHeight(int index);

    /** Paints row index; from and to give its visible part, relative to the row top. */
    protected abstract void paintItem(Canvas g, int index, int top, int width, int height, int from, int to);

    /**
     * By default every row in range can be selected; subclasses narrow this.
     */
    protected boolean isSelectable(int index) {
        return index >= 0 && index < getItemCount();
    }

    protected boolean isCurrentSelectable() {
        return isSelectable(this.cursor);
    }

    /** Fire on a row; sends command 1048594 unless a list has its own action. */
    protected void onSelect() {
        sendCommand(1048594);
    }

    protected void onOpen() {
    }

    /** Called by endUpdate before the list is laid out again. */
    protected void reloadItems() {
    }

    protected void paintFooter(Canvas g, int bottom) {
    }

    protected void onDismiss() {
    }

    protected void initSelection() {
        onOpen();
    }

    public final void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitleIcons(Icon[] icons) {
        this.titleIcons = icons;
        invalidate();
    }

    public final Font getFont() {
        return this.fonts[0];
    }

    public final Font[] getFonts() {
        return this.fonts;
    }

    public final void setFontStyle(int style) {
        this.fonts = Canvas.fonts(style);
        this.layoutChanged = true;
    }

    /** Cursor and scroll back to the top. */
    public final void reset() {
        this.cursor = 0;
        this.adjustScroll(0);
    }

    public final int getSelectedIndex() {
        return this.cursor;
    }

    public final void setSelectedIndex(int index) {
        // Clamps the index to 0..count-1. With no rows, the min gives -1 and the max then gives 0.
        this.cursor = Math.max(0, Math.min(index, getItemCount() - 1));
        scrollToCursor();
        invalidate();
    }

    public final void beginUpdate() {
        ++this.updates;
    }

    public final void endUpdate() {
        // An unmatched endUpdate cannot push the depth below 0.
        this.updates = Math.max(0, this.updates - 1);
        if (0 == this.updates) {
            reloadItems();
            setSelectedIndex(this.cursor);
            this.layoutChanged = true;
            invalidate();
        }
    }

    public final void startLoading() {
        this.loaded = false;
        show();
    }

    public final void finishLoading() {
        this.loaded = true;
        refresh();
    }

    public final int scrollPos() {
        return this.scroll;
    }

    public final void adjustScroll(int scroll) {
        this.scroll = Math.max(0, scroll);
        invalidate();
    }

    protected final int titleHeight() {
        // The bold font's height plus 2 pixels.
        return this.fonts[1].getHeight() + 2;
    }

    /** Bottom of the row area. */
    protected final int getAvailableHeight() {
        return getViewHeight();
    }

    /**
     * Sums the heights of the rows before index, one call per row. With index equal to the count,
     * it gives the height of the whole list.
     */
    private int rowTop(int index) {
        int top = 0;
        for (int i = 0; i < index; ++i) {
            top += getItemHeight(i);
        }
        return top;
    }

    private void scrollToCursor() {
        // Example with a 100-pixel view, scroll 0 and a cursor row at top 250 with height 40:
        // bottom 290 exceeds the view, so mode 0 aligns the row's bottom (scroll 190) and mode 1
        // aligns its top (max(250,190)=250).
        int view = getAvailableHeight() - titleHeight();
        if (getItemCount() == 0) {
            this.scroll = 0;
            return;
        }
        int top = rowTop(this.cursor);
        int bottom = top + getItemHeight(this.cursor);
        if (bottom - this.scroll > view) {
            this.scroll = 1 == this.mode ? Math.max(top, bottom - view) : bottom - view;
        }
        // A row above the view brings the scroll back to its top. In mode 1 this happens only once
        // the whole row is above the view, so a tall row keeps its partial scroll.
        if (top < this.scroll && (1 != this.mode || bottom <= this.scroll)) {
            this.scroll = top;
        }
        // The scroll is kept between 0 and the total height minus the view.
        this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, rowTop(getItemCount()) - view)));
    }

    /** Moves the cursor to the next selectable row in the direction, wrapping at the ends. */
    private void move(int step) {
        int count = getItemCount();
        if (0 == count) {
            return;
        }
        int view = getAvailableHeight() - titleHeight();
        int top = rowTop(this.cursor);
        int height = getItemHeight(this.cursor);
        // In mode 1, a row taller than the view is scrolled half a view at a time until its edge
        // shows, and the cursor stays put. Example with a 100-pixel view and a row at 0 with
        // height 300: one step down gives min(50,200)=50.
        if (1 == this.mode && height > view) {
            if (step > 0 && top + height > this.scroll + view) {
                adjustScroll(Math.min(this.scroll + view / 2, top + height - view));
                return;
            }
            if (step < 0 && top < this.scroll) {
                adjustScroll(Math.max(this.scroll - view / 2, top));
                return;
            }
        }
        int index = this.cursor;
        // The search tries at most count rows, and adding count keeps the modulus non-negative:
        // with count 5, cursor 0 and step -1, the next index is 4. When no row is selectable,
        // index has come back round to the cursor after count steps.
        for (int i = 0; i < count; ++i) {
            index = (index + step + count) % count;
            if (isSelectable(index)) {
                break;
            }
        }
        this.cursor = index;
        scrollToCursor();
        invalidate();
    }

    protected void onKey(int key, int gameKey, int type) {
        // Type 3 is ignored. The two movement codes act on any other type, and the fire code acts
        // only on type 1 and only on a selectable row.
        if (3 == type) {
            return;
        }
        switch (gameKey) {
            case 1048587:
                move(-1);
                break;
            case 1048588:
                move(1);
                break;
            case 1048589:
                if (1 == type && isCurrentSelectable()) {
                    onSelect();
                }
                break;
            default:
        }
    }

    protected final void paintList(Canvas g) {
        int width = width();
        int titleHeight = titleHeight();
        int bottom = getAvailableHeight();
        g.fillColored(0, 0, width, height(), (byte) 0);
        // Rows start just under the title bar, shifted up by the scroll.
        int y = titleHeight - this.scroll;
        int count = getItemCount();
        int rowsWidth = width - scrollbarWidth;
        for (int i = 0; i < count; ++i) {
            int h = getItemHeight(i);
            // Only rows that overlap the area between the title and the bottom are painted.
            // Example with a 20-pixel title, a row at y=10 and h=30: from is 10, so its top 10
            // pixels stay hidden. The clip leaves out the scrollbar strip.
            if (y + h > titleHeight && y < bottom) {
                int from = Math.max(0, titleHeight - y);
                int to = Math.min(h, bottom - y);
                g.setClip(0, y + from, rowsWidth, to - from);
                if (i == this.cursor && isSelectable(i)) {
                    g.fillColored(0, y, rowsWidth, h, (byte) 7);
                }
                g.setColor((byte) 1);
                g.setFont(this.fonts[0]);
                paintItem(g, i, y, rowsWidth, h, from, to);
            }
            y += h;
        }
        // The loading marker, the footer and the scrollbar share this clip to the row area.
        g.setClip(0, titleHeight, width, bottom - titleHeight);
        if (!this.loaded) {
            g.setColor((byte) 8);
            g.setFont(this.fonts[0]);
            g.drawString("...", width / 2, Math.max(y, titleHeight) + 2, Graphics.TOP | Graphics.HCENTER);
        }
        paintFooter(g, y);
        int total = rowTop(count);
        int view = bottom - titleHeight;
        if (total > view) {
            // Example with view 100 and total 400: the thumb is 25 pixels (at least 4). At scroll
            // 300 it sits 75 pixels down, because the scroll is scaled by
            // (view-thumb)/(total-view).
            int thumb = Math.max(4, view * view / total);
            g.setColor((byte) 3);
            g.fillRect(width - scrollbarWidth + 1, titleHeight + (view - thumb) * this.scroll / Math.max(1, total - view),
                    scrollbarWidth - 1, thumb);
        }
        g.resetClip();
        // The clip is reset and the title is painted after the rows, so rows scrolled under it are
        // covered.
        g.fillColored(0, 0, width, titleHeight, (byte) 3);
        int x = 2;
        if (null != this.titleIcons) {
            x += g.drawIcons(this.titleIcons, x, 0, titleHeight);
        }
        g.setColor((byte) 4);
        g.setFont(this.fonts[1]);
        g.drawText(this.title, x, 0, width - x, titleHeight);
    }
}
