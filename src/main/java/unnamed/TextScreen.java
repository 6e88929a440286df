package unnamed;

import java.util.Vector;

/**
 * Screen of text lines: sections, labelled fields and icons. The left soft key opens the menu,
 * fire and the right soft key run the menu entries given to showMenu.
 */
public class TextScreen extends BaseListView implements EventSink {
    private Vector lines = new Vector();
    /** Index given to the next numbered line. */
    public int lineCount;
    private EventSink listener;
    private ChoiceModel menu;
    private int rightId = -10000;
    private int fireId = -10000;

    public TextScreen(String title) {
        super(title);
        this.setup("K1", null, "v", true);
    }

    protected final int getItemCount() {
        return this.lines.size();
    }

    protected final int getItemHeight(int index) {
        return ((MessagePanel) this.lines.elementAt(index)).layout[0] + 2;
    }

    protected final void paintItem(Canvas g, int index, int top, int width, int height, int from, int to) {
        ((MessagePanel) this.lines.elementAt(index)).paint(this.fonts, g, 2, top + 1, from, to);
    }

    /** Receives left and right presses as setIndex(1) and setIndex(-1). */
    public final void setListener(EventSink listener) {
        this.listener = listener;
    }

    public final synchronized void clear() {
        this.lines.removeAllElements();
        this.lineCount = 0;
        this.invalidate();
    }

    public final TextLayout newLine(int index) {
        return new TextLayout(index, this.fonts, width() - scrollbarWidth - 4);
    }

    public final synchronized void addLine(TextLayout line) {
        this.lines.addElement(line.getModel());
        this.layoutChanged = true;
        this.invalidate();
    }

    public final void addSection(String title) {
        TextLayout line = newLine(-1);
        line.addText(Language.translate(title), (byte) 3, (byte) 1);
        addLine(line);
    }

    /** A label and its text; empty text adds nothing. */
    public final void setField(String label, String value) {
        if (!StringUtils.isEmpty(value)) {
            TextLayout line = newLine(this.lineCount++);
            if (null != label) {
                line.addText(Language.translate(label) + ": ", (byte) 10, (byte) 0);
            }
            line.addText(value, (byte) 1, (byte) 0);
            addLine(line);
        }
    }

    /** A label and an icon; no icon adds nothing. */
    public final void setField(String label, Icon icon) {
        if (null != icon) {
            TextLayout line = newLine(this.lineCount++);
            if (null != label) {
                line.addText(Language.translate(label) + ": ", (byte) 10, (byte) 0);
            }
            line.addDrawable(icon);
            addLine(line);
        }
    }

    /** A plain line of text. */
    public final void setLeftText(String text) {
        TextLayout line = newLine(this.lineCount++);
        line.addText(text, (byte) 1, (byte) 0);
        addLine(line);
    }

    public final void showText(String text) {
        clear();
        setLeftText(text);
        show();
    }

    /** Text of the line under the cursor. */
    public final String getText() {
        if (this.cursor < 0 || this.cursor >= this.lines.size()) {
            return "";
        }
        return ((MessagePanel) this.lines.elementAt(this.cursor)).plainText();
    }

    /** Copies the line under the cursor, or all lines, to the clipboard. */
    public final void finish(boolean all) {
        if (!all) {
            KeyBindings.copyText(getText());
            return;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.lines.size(); ++i) {
            sb.append(((MessagePanel) this.lines.elementAt(i)).plainText()).append('\n');
        }
        KeyBindings.copyText(sb.toString());
    }

    /** The menu of the left soft key; fireId and rightId are run by fire and the right soft key. */
    public final void showMenu(ChoiceModel menu, int rightId, int fireId) {
        this.menu = menu;
        this.rightId = rightId;
        this.fireId = fireId;
        this.setup("K1", menu.getLabel(fireId), menu.getLabel(rightId), true);
    }

    protected ChoiceModel buildMenu() {
        return this.menu;
    }

    private void run(int id) {
        if (null != this.menu && null != this.menu.listener && -1 != this.menu.indexOfId(id)) {
            this.menu.listener.writeSection(null, this.menu, id);
        } else if (this.rightId == id) {
            close();
        }
    }

    protected void onCommand(int id) {
        switch (id) {
            case 1048593: {
                ChoiceModel m = buildMenu();
                if (null != m) {
                    m.setCursor(this.fireId);
                    new ChoiceScreen(m).show();
                }
                break;
            }
            case 1048594:
                run(this.fireId);
                break;
            case 1048592:
                if (-10000 == this.rightId) {
                    close();
                } else {
                    run(this.rightId);
                }
                break;
            default:
        }
    }

    protected void onKey(int key, int gameKey, int type) {
        if (null != this.listener && 1 == type && (1048585 == gameKey || 1048586 == gameKey)) {
            this.listener.setIndex(1048585 == gameKey ? 1 : -1);
            return;
        }
        super.onKey(key, gameKey, type);
    }
}
