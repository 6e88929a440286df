/*
 * Runs the MIDlet once per JVM in MicroEmulator's headless host and gives tests blocking helpers.
 * Key presses wait until the display's event queue has handled them, and polling gives up after a
 * fixed timeout. It also types into the native TextBox and presses its OK or cancel command.
 * Screens of the MIDlet's own UI are read through MainCanvas.instance.top(), native screens
 * through the display's current Displayable.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's headless host and presses its keys.
 */
final class Emulator {
    /**
     * Soft and navigation keys use these negative codes; positive codes, as in keys(), are
     * characters.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            CLEAR = -8;

    private static boolean started;

    /**
     * Later calls return at once, so every test in the JVM shares the running MIDlet and its
     * state; the first call returns only once MainCanvas shows a screen.
     */
    static synchronized void start() {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--impl",
                    "org.microemu.cldc.file.FileSystem", "unnamed.Application"});
            waitFor(new Condition() {
                public boolean holds() {
                    return null != MainCanvas.instance.top();
                }
            });
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls 200 times, 100 ms apart (about 20 s), then throws AssertionError so a missing event
     * fails the test instead of hanging it.
     */
    static void waitFor(Condition c) {
        for (int i = 0; i < 200; ++i) {
            if (c.holds()) {
                return;
            }
            sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the text screen with the title, such as an error. */
    static void waitForScreen(final String title) {
        waitFor(new Condition() {
            public boolean holds() {
                return top() instanceof TextScreen && title.equals(((TextScreen) top()).getTitle());
            }
        });
    }

    static void sleep(long ms) {
        try {
            // An interruption just ends the pause early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Presses a key through the display's event queue, as the phone's keypad does, and waits for it. */
    static void key(int code) {
        // callSerially queues the notify behind the press and release, so the wakeup means both
        // were handled; holding done's lock while queuing keeps notify from firing before wait.
        // After 5 s the wait ends silently.
        final Object done = new Object();
        DisplayAccess display = display();
        synchronized (done) {
            display.keyPressed(code);
            display.keyReleased(code);
            display.getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            try {
                done.wait(5000);
            } catch (InterruptedException e) {
            }
        }
        // A short pause lets work started by the key run before the next step.
        sleep(50);
    }

    static void keys(String digits) {
        for (int i = 0; i < digits.length(); ++i) {
            // Each character is sent as its own code, so '7' presses the 7 key.
            key(digits.charAt(i));
        }
    }

    static LayoutConstants top() {
        return MainCanvas.instance.top();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Types into the phone's text box on the display and presses OK or cancel. */
    static void textBox(String text, boolean ok) {
        // Waits for the native TextBox, since the form opens it through the display.
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof TextBox;
            }
        });
        final TextBox box = (TextBox) current();
        box.setString(text);
        // The first command of OK or CANCEL type is invoked, then the helper waits until the box
        // leaves the display; with no match it throws.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); ++i) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if ((ok ? Command.OK : Command.CANCEL) == c.getCommandType()) {
                display().commandAction(c, box);
                waitFor(new Condition() {
                    public boolean holds() {
                        return current() != box;
                    }
                });
                return;
            }
        }
        throw new AssertionError("no command");
    }
}
