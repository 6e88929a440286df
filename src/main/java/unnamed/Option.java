/*
 * Holds a title, length limit, constraints and text, and shows them in a new MIDP TextBox with OK
 * and Cancel commands. While the box exists its string is the text. When a command comes, the text
 * is copied back, the box is dropped, the canvas's top screen is reloaded and the listener is told
 * whether OK was chosen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;

/**
 * Text editor on the phone's own text box. OK and cancel go to the listener through setEnabled;
 * the flags are the MIDP text field constraints.
 */
public final class Option implements CommandListener, ViewHandler {
    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command CANCEL = new Command("Cancel", Command.CANCEL, 2);

    private String title = "";
    private int maxLength = 1000;
    private int flags;
    private String text = "";
    private EventSink listener;
    private TextBox box;

    public final Option init(String title, int maxLength, int flags) {
        this.title = title;
        // MIDP rejects a TextBox maximum size of zero or less, so such a limit becomes 1.
        this.maxLength = Math.max(1, maxLength);
        this.flags = flags;
        return this;
    }

    /** Separator put after a nick pasted into the text. */
    public static String getSeparator() {
        return " ";
    }

    public final void setListener(EventSink listener) {
        this.listener = listener;
    }

    public final void setText(String text) {
        this.text = StringUtils.normalize(text);
        // Cutting the text to the limit keeps the TextBox constructor in show from rejecting text
        // longer than its maximum size.
        if (this.text.length() > this.maxLength) {
            this.text = this.text.substring(0, this.maxLength);
        }
        if (null != this.box) {
            this.box.setString(this.text);
        }
    }

    public final String getText() {
        if (null != this.box) {
            this.text = this.box.getString();
        }
        return this.text;
    }

    public final void reset() {
        setText("");
    }

    /** True while the text box is on the display. */
    public final boolean isActive() {
        return null != this.box;
    }

    public final void show() {
        // A new box is built on every show from the stored text and settings.
        this.box = new TextBox(Language.translate(this.title), this.text, this.maxLength, this.flags);
        this.box.addCommand(OK);
        this.box.addCommand(CANCEL);
        this.box.setCommandListener(this);
        Display.getDisplay(Application.getInstance()).setCurrent(this.box);
    }

    /** Shows a status line over the text box. */
    public final void setLabel(String label) {
        if (null != this.box) {
            this.box.setTicker(StringUtils.isEmpty(label) ? null : new Ticker(label));
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // The edited text is kept for Cancel as well as OK.
        this.text = this.box.getString();
        // With the box gone, isActive is false and getText returns the stored copy.
        this.box = null;
        LayoutConstants top = MainCanvas.instance.top();
        if (null != top) {
            top.reload();
        }
        if (null != this.listener) {
            // True only for the OK command; Cancel passes false.
            this.listener.setEnabled(this, OK == c);
        }
    }
}
