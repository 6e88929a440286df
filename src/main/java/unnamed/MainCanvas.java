/*
 * Keeps a stack of screens in a Vector whose last element is the visible top, and is the one
 * canvas those screens draw on. show and close change the stack under the canvas monitor and then
 * reload the top, which makes this canvas current and repaints it. Key events from the platform
 * are mapped to codes in dispatch and passed to the top screen. A timer thread feeds the top
 * screen a rising tick every 150 ms. paint draws the top screen while holding that screen's
 * monitor.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that shows the top of the screen stack, turns key presses into the codes
 * the screens switch on, and drives their timer.
 */
public final class MainCanvas extends javax.microedition.lcdui.Canvas {
    public static final MainCanvas instance = new MainCanvas();

    /**
     * The last element is the top; reads and changes go through this canvas's monitor.
     */
    private Vector screens = new Vector();
    /**
     * Raised only by the timer thread, so the first tick a screen gets is 1.
     */
    private long tick;

    private MainCanvas() {
        setFullScreenMode(true);
        // The timer runs on its own thread, first after 150 ms and then every 150 ms; a tick is
        // skipped while the stack is empty.
        new Timer().schedule(new TimerTask() {
            public void run() {
                LayoutConstants top = top();
                if (null != top) {
                    top.onTick(++tick);
                }
            }
        }, 150, 150);
    }

    public final synchronized LayoutConstants top() {
        return this.screens.isEmpty() ? null : (LayoutConstants) this.screens.lastElement();
    }

    /**
     * Null when the screen is at the bottom or not on the stack.
     */
    final synchronized LayoutConstants below(LayoutConstants screen) {
        int i = this.screens.indexOf(screen);
        return i > 0 ? (LayoutConstants) this.screens.elementAt(i - 1) : null;
    }

    /** Puts the screen on top; showing a screen already on the stack closes the screens above it. */
    final void show(LayoutConstants screen) {
        synchronized (this) {
            // Pops the top while it is not the screen and is either transient or the screen is
            // already lower on the stack. Example: with [A, B, C], show(A) pops C and B; with C
            // transient, show(D) pops C, keeps B and gives [A, B, D].
            while (!this.screens.isEmpty() && top() != screen && (top().isTransient() || this.screens.contains(screen))) {
                top().active = false;
                this.screens.removeElement(top());
            }
            // Removing first means a screen already present is moved to the top rather than listed
            // twice.
            this.screens.removeElement(screen);
            this.screens.addElement(screen);
        }
        screen.active = true;
        screen.initSelection();
        screen.layout();
        reload(screen);
    }

    final void close(LayoutConstants screen) {
        synchronized (this) {
            screen.active = false;
            this.screens.removeElement(screen);
        }
        // The screen now uncovered is flagged to lay itself out again before it gets the display
        // back.
        LayoutConstants top = top();
        if (null != top) {
            top.layoutChanged = true;
            reload(top);
        }
    }

    final void reload(LayoutConstants screen) {
        // Only the top screen may take the display; a reload from a covered screen does nothing.
        if (screen == top()) {
            Display.getDisplay(Application.getInstance()).setCurrent(this);
            repaint();
        }
    }

    final void invalidate(LayoutConstants screen) {
        // Screens taken off the stack are marked inactive, so their repaint requests are dropped.
        if (screen.active) {
            repaint();
        }
    }

    protected final void paint(Graphics g) {
        LayoutConstants top = top();
        if (null != top) {
            // Screens change their rows under this lock.
            synchronized (top) {
                top.paint(new Canvas(g));
            }
        }
    }

    protected final void sizeChanged(int w, int h) {
        LayoutConstants top = top();
        if (null != top) {
            top.refresh();
        }
    }

    protected final void keyPressed(int keyCode) {
        dispatch(keyCode, 1);
    }

    protected final void keyRepeated(int keyCode) {
        dispatch(keyCode, 2);
    }

    protected final void keyReleased(int keyCode) {
        dispatch(keyCode, 3);
    }

    /** Soft keys 1048576-1048578; game actions RIGHT 1048585 to FIRE 1048589. */
    public final void dispatch(int keyCode, int type) {
        // Key codes other than the three soft keys pass through unchanged.
        int key = keyCode;
        switch (keyCode) {
            case -6:
                key = 1048576;
                break;
            case -7:
                key = 1048577;
                break;
            case -8:
                key = 1048578;
                break;
            default:
        }
        int gameKey = 0;
        int action = 0;
        // MIDP getGameAction throws IllegalArgumentException for a key code it does not know;
        // action then stays 0, so gameKey stays 0.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case RIGHT:
                gameKey = 1048585;
                break;
            case LEFT:
                gameKey = 1048586;
                break;
            case UP:
                gameKey = 1048587;
                break;
            case DOWN:
                gameKey = 1048588;
                break;
            case FIRE:
                gameKey = 1048589;
                break;
            default:
        }
        LayoutConstants top = top();
        if (null != top) {
            // Type is 1 for press, 2 for repeat and 3 for release; e.g. pressing -6 sends key
            // 1048576 with whatever game key its action maps to, usually 0.
            top.keyEvent(key, gameKey, type);
        }
    }
}
