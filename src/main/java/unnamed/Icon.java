/*
 * Describes one image region and draws it centred on a point; the constructor stores the source
 * image, the region's origin and its size, and paint copies that region untransformed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One icon: a region of an image.
 */
public final class Icon {
    private Image image;
    private int x;
    private int y;
    public int width;
    public int height;

    public Icon(Image image, int x, int y, int width, int height) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Draws the icon centred on the point. */
    public final void paint(Graphics g, int centerX, int centerY) {
        // Integer halves round down: width 16 at centerX 40 gives left 32, while width 15 gives
        // left 33.
        int left = centerX - this.width / 2;
        int top = centerY - this.height / 2;
        g.drawRegion(this.image, this.x, this.y, this.width, this.height, 0, left, top, Graphics.TOP | Graphics.LEFT);
    }
}
