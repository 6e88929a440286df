/*
 * Holds the list of message blocks and the fonts used to draw them, which start as Canvas.fonts;
 * isSelectable checks that an index lies within the list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Laid-out blocks of text, one per message.
 */
public final class TextDocument {
    public Vector blocks = new Vector();
    public Font[] fonts = Canvas.fonts;

    public final MessagePanel blockAt(int index) {
        return (MessagePanel) this.blocks.elementAt(index);
    }

    public final boolean isSelectable(int index) {
        return index >= 0 && index < this.blocks.size();
    }
}
