/*
 * Wraps an lcdui Graphics and adds the program's two-font sets and a 64-entry colour palette
 * addressed by byte index. Callers pick colours by index through setColor, fillColored and
 * drawColored. Static helpers measure icon arrays and compute scrollbar geometry, which
 * drawScrollbar then paints. drawIcons, drawStringInBox and drawEntry lay out a row of icons,
 * clipped text and right-aligned extra icons, and drawStringInBox restores the caller's clip when
 * it is done.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing on the screen with the program's fonts and colour palette.
 */
public final class Canvas {
    /** Fonts of the normal style: [0] plain, [1] bold. */
    public static final Font[] fonts = fonts(0);
    /**
     * This is the same Font object as fonts[0].
     */
    public static final Font listFont = fonts[0];

    /**
     * Colours by index: 0 background, 1 text, 2 folder rows, 3 title bar, 4 title text, 5 soft key
     * bar, 6 soft key text, 7 selection, 10 status text, 29-34 popup box, border, text and
     * selection, 45-48 form values, dim values, borders and fields.
     */
    private static final int[] palette = new int[64];

    static {
        palette[0] = 0xFFFFFF;
        palette[1] = 0x000000;
        palette[2] = 0xDDE4EE;
        palette[3] = 0x2F4F7F;
        palette[4] = 0xFFFFFF;
        palette[5] = 0x2F4F7F;
        palette[6] = 0xFFFFFF;
        palette[7] = 0xB8CCE8;
        palette[8] = 0x808080;
        palette[10] = 0x606060;
        palette[29] = 0xF4F4F4;
        palette[30] = 0x2F4F7F;
        palette[31] = 0x000000;
        palette[32] = 0x5070A0;
        palette[33] = 0x2F4F7F;
        palette[34] = 0xFFFFFF;
        palette[45] = 0x000000;
        palette[46] = 0x909090;
        palette[47] = 0x2F4F7F;
        palette[48] = 0xFFFFFF;
    }

    private Graphics graphics;

    public Canvas(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Fonts of a style: 0 normal, 8 small; [0] plain, [1] bold. */
    public static Font[] fonts(int style) {
        // Any style other than 8 gives the medium size.
        int size = 8 == style ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
        return new Font[] {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size)};
    }

    public static int paletteColor(byte index) {
        return palette[index];
    }

    /** Lightens (positive) or darkens (negative) each channel by the amount. */
    public static int adjustColor(int color, int amount) {
        // Each of the three low channels is shifted, clamped to 0..255 and put back, and the top
        // byte is dropped. Example: 0x2F4F7F with +0x20 gives 0x4F6F9F, and a channel at 0xF0 with
        // +0x20 clamps to 0xFF.
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = Math.max(0, Math.min(255, (color >> shift & 0xFF) + amount));
            result |= channel << shift;
        }
        return result;
    }

    /**
     * Scrollbar of a list: x, y, width, height, rows shown, thumb height, first shown row and rows
     * in all. Null when all rows are shown.
     */
    public static int[] scrollbarBounds(int x, int y, int width, int height, int shown, int total) {
        // Returns null when every row fits or there are no rows, so drawScrollbar then draws
        // nothing. Slot 6, the first shown row, always starts at 0.
        if (total <= shown || total <= 0) {
            return null;
        }
        // Example with height 100, 10 rows shown and 50 in all: the thumb is 20 pixels, with a
        // floor of 4.
        int thumb = Math.max(4, height * shown / total);
        return new int[] {x, y, width, height, shown, thumb, 0, total};
    }

    public static int iconWidth(Icon[] icons) {
        int width = 0;
        for (int i = 0; i < icons.length; ++i) {
            // Null icons are skipped, and each drawn icon counts one pixel of gap, the same
            // advance drawIcons uses.
            if (null != icons[i]) {
                width += icons[i].width + 1;
            }
        }
        return width;
    }

    public static int iconHeight(Icon[] icons) {
        int height = 0;
        for (int i = 0; i < icons.length; ++i) {
            if (null != icons[i]) {
                height = Math.max(height, icons[i].height);
            }
        }
        return height;
    }

    public final Graphics getGraphics() {
        return this.graphics;
    }

    public final void setColor(byte index) {
        this.graphics.setColor(palette[index]);
    }

    public final void setFont(Font font) {
        this.graphics.setFont(font);
    }

    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public final void resetClip() {
        // Goes back to the whole screen size given by LayoutConstants.
        this.graphics.setClip(0, 0, LayoutConstants.width(), LayoutConstants.height());
    }

    public final int getClipX() {
        return this.graphics.getClipX();
    }

    public final int getClipY() {
        return this.graphics.getClipY();
    }

    public final int getClipWidth() {
        return this.graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return this.graphics.getClipHeight();
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawString(String text, int x, int y, int anchor) {
        this.graphics.drawString(text, x, y, anchor);
    }

    public final void fillColored(int x, int y, int width, int height, byte color) {
        setColor(color);
        fillRect(x, y, width, height);
    }

    public final void drawColored(int x, int y, int width, int height, byte color) {
        setColor(color);
        drawRect(x, y, width, height);
    }

    public final void fillHighlight(int x, int y, int width, int height) {
        // Both highlight methods use the colour already set; they pick no palette entry.
        fillRect(x, y, width, height);
    }

    public final void drawHighlight(int x, int y, int width, int height) {
        drawRect(x, y, width, height);
    }

    public final void drawScrollbar(int[] bounds, byte color) {
        if (null == bounds) {
            return;
        }
        // The thumb offset is (height-thumb) scaled by first/(total-shown), and the max with 1
        // avoids dividing by zero. The fill is clamped so the thumb never passes the track's
        // bottom.
        int top = bounds[1] + (bounds[3] - bounds[5]) * bounds[6] / Math.max(1, bounds[7] - bounds[4]);
        setColor(color);
        drawLine(bounds[0] + bounds[2] / 2, bounds[1], bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] - 1);
        fillRect(bounds[0] + 1, Math.min(top, bounds[1] + bounds[3] - bounds[5]), bounds[2] - 1, bounds[5]);
    }

    public final void drawIcon(Icon icon, int centerX, int centerY) {
        if (null != icon) {
            icon.paint(this.graphics, centerX, centerY);
        }
    }

    /** Draws the icons left to right, centred in the height; returns the width used. */
    public final int drawIcons(Icon[] icons, int x, int y, int height) {
        int left = x;
        for (int i = 0; i < icons.length; ++i) {
            if (null != icons[i]) {
                // Each icon is painted around its centre point, half its width in from the running
                // left edge.
                drawIcon(icons[i], left + icons[i].width / 2, y + height / 2);
                left += icons[i].width + 1;
            }
        }
        return left - x;
    }

    /** The text clipped to the box, vertically centred. */
    public final void drawStringInBox(String text, int x, int y, int width, int height) {
        // The current clip is saved, intersected with the box for the text, and then restored, so
        // the caller's clip is left as it was.
        int cx = getClipX();
        int cy = getClipY();
        int cw = getClipWidth();
        int ch = getClipHeight();
        this.graphics.clipRect(x, y, width, height);
        Font font = this.graphics.getFont();
        // Example with a box height of 20 and a 14-pixel font: the text top goes at y+3.
        drawString(text, x, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        setClip(cx, cy, cw, ch);
    }

    public final void drawImage(Image image, int x, int y, int width, int height) {
        // The image is centred horizontally in the box and drawn from y downward.
        this.graphics.drawImage(image, x + (width - image.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A list row: icons, the text, and the extra icons at the right edge. */
    public final void drawEntry(Icon[] icons, String text, Icon[] extras, int left, int top, int width, int height) {
        // Here width acts as the right edge x. The extras end at that edge, and the text gets what
        // remains between the left icons and the extras.
        int x = left + drawIcons(icons, left, top, height);
        int extraWidth = null == extras ? 0 : iconWidth(extras);
        if (null != extras) {
            drawIcons(extras, width - extraWidth, top, height);
        }
        drawText(text, x + 1, top, width - extraWidth - x - 1, height);
    }

    public final void drawText(String text, int left, int top, int width, int height) {
        // A null text draws nothing.
        if (null != text) {
            drawStringInBox(text, left, top, width, height);
        }
    }
}
