package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text laid out by TextLayout. layout[0] is the total height; each line is its height followed by
 * its rows: text {0, item, start, length, font, colour, width}, smiley {1, item, index}, icon {2,
 * item}, soft break {3}, line break {4}, rule {5, 1, width, 0}.
 */
public final class MessagePanel {
    /** Position of the message this text belongs to, -1 for none. */
    public int index;
    public int width;
    public Object[] items = new Object[0];
    public short[] layout = {0};

    public MessagePanel(int index) {
        this.index = index;
    }

    private static int rowLength(int tag) {
        switch (tag) {
            case 0:
                return 7;
            case 1:
                return 3;
            case 2:
                return 2;
            case 5:
                return 4;
            default:
                return 1;
        }
    }

    /** Index of the height slot of the line, counting lines from the slot at start. */
    public final int getLineIndex(int line, int start) {
        int i = start;
        while (line > 0 && i < this.layout.length) {
            ++i;
            while (i < this.layout.length) {
                int tag = this.layout[i];
                i += rowLength(tag);
                if (3 == tag || 4 == tag) {
                    break;
                }
            }
            --line;
        }
        return i;
    }

    public final int getLineCount() {
        int count = 0;
        for (int i = 1; i < this.layout.length; i = getLineIndex(1, i)) {
            ++count;
        }
        return count;
    }

    /** True when the line ends with a line break of the text. */
    public final boolean hasLineBreak(int line) {
        int next = getLineIndex(line + 1, 1);
        return next <= this.layout.length && next > 1 && 4 == this.layout[next - 1];
    }

    public final String getSegmentText(int item) {
        return (String) this.items[item];
    }

    /** The text alone, with its line breaks. */
    public final String plainText() {
        StringBuffer sb = new StringBuffer();
        for (int line = 1; line < this.layout.length; line = getLineIndex(1, line)) {
            int end = getLineIndex(1, line);
            for (int i = line + 1; i < end; i += rowLength(this.layout[i])) {
                if (0 == this.layout[i]) {
                    sb.append(getSegmentText(this.layout[i + 1]).substring(this.layout[i + 2],
                            this.layout[i + 2] + this.layout[i + 3]));
                } else if (4 == this.layout[i]) {
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    /** Paints the text at x, y; only lines reaching into from..to, relative to y, are drawn. */
    public final void paint(Font[] fonts, Canvas g, int x, int y, int from, int to) {
        Graphics graphics = g.getGraphics();
        int top = 0;
        for (int line = 1; line < this.layout.length; line = getLineIndex(1, line)) {
            int height = this.layout[line];
            int end = getLineIndex(1, line);
            if (top + height > from && top < to) {
                int left = x;
                for (int i = line + 1; i < end; i += rowLength(this.layout[i])) {
                    switch (this.layout[i]) {
                        case 0: {
                            String s = getSegmentText(this.layout[i + 1]);
                            g.setFont(fonts[this.layout[i + 4]]);
                            g.setColor((byte) this.layout[i + 5]);
                            graphics.drawSubstring(s, this.layout[i + 2], this.layout[i + 3], left, y + top,
                                    Graphics.TOP | Graphics.LEFT);
                            left += this.layout[i + 6];
                            break;
                        }
                        case 1:
                        case 2: {
                            Icon icon = (Icon) this.items[this.layout[i + 1]];
                            g.drawIcon(icon, left + icon.width / 2, y + top + height / 2);
                            left += icon.width + (2 == this.layout[i] ? 2 : 0);
                            break;
                        }
                        case 5:
                            g.setColor((byte) this.layout[i + 1]);
                            g.drawLine(left, y + top + height / 2, left + this.layout[i + 2], y + top + height / 2);
                            break;
                        default:
                    }
                }
            }
            top += height;
        }
    }
}
