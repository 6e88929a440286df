package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A strip of square icons loaded from one image, each as wide as the image is high.
 */
public final class IconSet {
    private Icon[] icons;
    private int height;

    private IconSet(Image image) {
        this.height = null == image ? 0 : image.getHeight();
        int count = 0 == this.height ? 0 : image.getWidth() / this.height;
        this.icons = new Icon[count];
        for (int i = 0; i < count; ++i) {
            this.icons[i] = new Icon(image, i * this.height, 0, this.height, this.height);
        }
    }

    /** A missing image gives an empty set. */
    public static IconSet load(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            Logger.error("image " + path);
        }
        return new IconSet(image);
    }

    /** Null for an index outside the strip. */
    public final Icon getIcon(int index) {
        return index >= 0 && index < this.icons.length ? this.icons[index] : null;
    }

    public final int getHeight() {
        return this.height;
    }
}
