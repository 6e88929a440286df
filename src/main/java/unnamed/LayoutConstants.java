package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Root of all screens: the sizes every screen lays out with, the soft key labels, and the key,
 * command and timer hooks that MainCanvas drives.
 */
public abstract class LayoutConstants {
    public static int minRowHeight = 14;
    public static int minPopupWidth = 60;
    public static int scrollbarWidth = 5;
    public static int minItemHeight = 14;

    /** Left soft key sends 1048593 when this is set, else 1048594; the right one sends 1048592. */
    private boolean leftIsOk = true;
    private String leftLabel;
    private String middleLabel;
    private String rightLabel;

    /** Set while the screen is on MainCanvas's stack. */
    public boolean active;
    /** Makes the next paint lay the screen out first. */
    protected boolean layoutChanged = true;

    public static int width() {
        return MainCanvas.instance.getWidth();
    }

    public static int height() {
        return MainCanvas.instance.getHeight();
    }

    /** Labels of the left soft key, the fire key and the right soft key, as string keys. */
    public final void setup(String left, String middle, String right, boolean leftIsOk) {
        this.leftLabel = left;
        this.middleLabel = middle;
        this.rightLabel = right;
        this.leftIsOk = leftIsOk;
        this.invalidate();
    }

    public final void show() {
        MainCanvas.instance.show(this);
    }

    public final void close() {
        MainCanvas.instance.close(this);
    }

    /** Makes the display show this screen again, after a text box for example. */
    public final void reload() {
        MainCanvas.instance.reload(this);
    }

    public final void invalidate() {
        MainCanvas.instance.invalidate(this);
    }

    public void refresh() {
        this.layout();
        this.invalidate();
    }

    public final void sendCommand(int id) {
        this.onCommand(id);
    }

    /** Height between the top of the screen and the soft key bar. */
    protected final int getViewHeight() {
        return height() - softBarHeight();
    }

    private static int softBarHeight() {
        return Canvas.fonts[0].getHeight() + 2;
    }

    /** Paints the screen below this one, for popups. */
    protected final void paintBackground(Canvas g) {
        LayoutConstants below = MainCanvas.instance.below(this);
        if (null != below) {
            below.paintList(g);
        }
    }

    final void paint(Canvas g) {
        if (this.layoutChanged) {
            this.layoutChanged = false;
            this.layout();
        }
        g.resetClip();
        this.paintList(g);
        g.resetClip();
        int top = getViewHeight();
        Font font = Canvas.fonts[0];
        g.fillColored(0, top, width(), height() - top, (byte) 5);
        g.setColor((byte) 6);
        g.setFont(font);
        if (null != this.leftLabel) {
            g.drawString(Language.translate(this.leftLabel), 2, top + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (null != this.middleLabel && !this.middleLabel.equals(this.leftLabel)) {
            g.drawString(Language.translate(this.middleLabel), width() / 2, top + 1, Graphics.TOP | Graphics.HCENTER);
        }
        if (null != this.rightLabel) {
            g.drawString(Language.translate(this.rightLabel), width() - 2, top + 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** A key event goes to onKey; a soft key press then also sends its command. */
    final void keyEvent(int key, int gameKey, int type) {
        this.onKey(key, gameKey, type);
        if (1 == type && 1048576 == key) {
            this.sendCommand(this.leftIsOk ? 1048593 : 1048594);
        } else if (1 == type && 1048577 == key) {
            this.sendCommand(1048592);
        }
    }

    /** Called when the screen comes on top of the stack. */
    protected void initSelection() {
    }

    protected void layout() {
    }

    protected boolean isTransient() {
        return false;
    }

    protected void onCommand(int id) {
    }

    protected void onKey(int key, int gameKey, int type) {
    }

    protected void onTick(long tick) {
    }

    protected abstract void paintList(Canvas g);
}
