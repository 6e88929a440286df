/*
 * Lays out text, smileys and icons into lines no wider than maxWidth and packs them into a short
 * array for the message panel. The add methods append rows, and put the strings or icons those
 * rows refer to in items, while lineWidth tracks how full the current line is; a wrap or newline
 * is itself a one-element marker row. build computes each line's height from its fonts and icons
 * and writes a flat array: total height, then for each line a height header followed by its rows.
 * Rows are never cleared, so each build covers everything added so far.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextLayout {

    private MessagePanel model;

    /**
     * Cast to short in the constructors, so the width must fit in a short.
     */
    private short maxWidth;
    private Vector items = new Vector();
    /**
     * Each row is keyed by its first element: 0 text, 1 smiley, 2 icon, 3 wrap marker, 4 newline
     * marker, 5 spacer.
     */
    private Vector rows = new Vector();
    private int lineWidth = 0;
    private Font[] fonts;

    // Break markers
    private static final short[] LINE_BREAK = {4};
    private static final short[] SEGMENT_BREAK = {3};

    public TextLayout(MessagePanel model, Font[] fonts, int maxWidth) {
        this.model = model;
        this.maxWidth = (short) maxWidth;
        this.fonts = fonts;
    }

    public TextLayout(int messageCount, Font[] fonts, int maxWidth) {
        this.model = new MessagePanel(messageCount);
        this.maxWidth = (short) maxWidth;
        this.fonts = fonts;
    }

    public final void checkModel() {
        int width = model.width;
    }

    public final MessagePanel getModel() {
        build();
        return model;
    }

    private short addItemRef(Object item) {
        items.addElement(item);
        return (short) (items.size() - 1);
    }

    public final void build() {
        // Copy items vector to array
        Object[] itemsSnapshot = new Object[items.size()];
        items.copyInto(itemsSnapshot);

        // One slot for the total, one header per line, plus every row's length; e.g. text,
        // newline, text gives 1+1+7+1+1+7 = 18.
        int totalLayoutSize = 1; // slot for the total height
        boolean needsBreak = true; // first line needs a height slot

        // Compute total layout array size
        for (int i = 0, n = rows.size(); i < n; i++) {
            if (needsBreak) {
                needsBreak = false;
                totalLayoutSize++;
            }

            short[] row = (short[]) rows.elementAt(i);
            totalLayoutSize += row.length;
            // A header is counted only when a row follows a marker, so a trailing marker opens no
            // empty line.
            if (3 == row[0] || 4 == row[0]) {
                needsBreak = true;
            }
        }

        short[] layout = new short[totalLayoutSize];
        int totalHeight = 0;
        int currentLineHeight = 0;
        boolean pendingBreak = false;
        // The first header sits at index 1 and rows start at 2; in the 18-slot example the newline
        // lands at 9, the second header at 10 and its text from 11.
        int headerIndex = 1;
        int writePos = 2;
        layout[0] = 0;

        // Build layout array with height headers
        for (int i = 0; i < rows.size(); i++) {
            // On the row after a marker, the finished line's height goes into its header and a new
            // header slot is reserved.
            if (pendingBreak) {
                layout[headerIndex] = (short) currentLineHeight;
                totalHeight += currentLineHeight;
                currentLineHeight = 0;
                pendingBreak = false;
                headerIndex = writePos++;
            }

            short[] row = (short[]) rows.elementAt(i);

            // Compute height for this row
            int rowHeight;
            // A marker counts toward the height of the line it ends.
            if (0 == row[0]) {
                // Text — use font height
                rowHeight = fonts[row[4]].getHeight();
            } else if (1 == row[0] || 2 == row[0]) {
                // Smiley / Icon — use icon height
                Icon icon = (Icon) items.elementAt(row[1]);
                rowHeight = icon.height;
            } else {
                // Break markers and spacers — use default font height
                rowHeight = fonts[0].getHeight();
            }

            currentLineHeight = Math.max(currentLineHeight, rowHeight);

            // Copy row into layout
            System.arraycopy(row, 0, layout, writePos, row.length);
            writePos += row.length;

            // Check if this row ends the line
            if (3 == row[0] || 4 == row[0]) {
                pendingBreak = true;
            }
        }

        // Flush last line
        if (headerIndex < layout.length) {
            layout[headerIndex] = (short) currentLineHeight;
            totalHeight += currentLineHeight;
        }

        // Set first entry = total content height
        layout[0] = (short) Math.max(totalHeight, 0);

        // The model gets an array copy of items, so later additions do not change what it holds.
        model.items = itemsSnapshot;
        model.layout = layout;
    }

    private void addMarker(boolean isLineBreak) {
        rows.addElement(isLineBreak ? LINE_BREAK : SEGMENT_BREAK);
        lineWidth = 0;
    }

    private void addSegment(short itemIndex, int start, int end, byte colorIdx, byte fontIdx, int pixelWidth) {
        short[] span = new short[7];
        span[0] = 0;
        span[1] = itemIndex;
        span[2] = (short) start;
        span[3] = (short) (end - start);
        span[4] = (short) fontIdx;
        span[5] = (short) colorIdx;
        span[6] = (short) pixelWidth;
        addRowData(span, pixelWidth);
    }

    private void addRowData(short[] data, int width) {
        rows.addElement(data);
        lineWidth += width;
    }

    public final void addLineBreak() {
        addMarker(true);
    }

    public final void addDrawable(Icon icon) {
        short[] row = new short[2];
        row[0] = 2;
        row[1] = addItemRef(icon);
        // Icons take two pixels beyond their width and wrap first if they would overflow; at
        // maxWidth 100 with 90 used, a 10-pixel icon needs 102 and wraps.
        int width = icon.width + 2;
        if (lineWidth + width > maxWidth) {
            addMarker(false);
        }
        addRowData(row, width);
    }

    public final void addSpacer() {
        // Always starts a fresh line and fills it to maxWidth.
        addMarker(false);
        short[] spacer = new short[4];
        spacer[0] = 5;
        spacer[1] = 1;
        spacer[2] = maxWidth;
        spacer[3] = 0;
        addRowData(spacer, maxWidth);
    }

    public final void addText(String text, byte colorIdx, byte fontIdx) {
        layoutText(text, colorIdx, fontIdx, false);
    }

    public final void addTextLine(String text, byte colorIdx) {
        layoutText(text, colorIdx, (byte) 0, true);
    }

    private void layoutText(String text, byte colorIdx, byte fontIdx, boolean parseSmileys) {
        Font font = fonts[fontIdx];
        short itemIdx = addItemRef(text);

        // Continues the current line with the width left after earlier rows; lastWordBreak is the
        // index just after the last space, currentWordWidth the pixels since it.
        int remainingWidth = maxWidth - lineWidth;
        int segmentStart = 0;
        int lastWordBreak = 0;
        int currentSegmentWidth = 0;
        int currentWordWidth = 0;
        // After 100 smileys in one call, markup is laid out as plain characters.
        int smileyCount = 100; // safety limit

        int textLen = text.length();

        Smileys smileys = Smileys.instance;
        boolean processMarkup = parseSmileys & smileys.isEnabled();

        int i = 0;
        while (i < textLen) {
            char ch = text.charAt(i);

            // Handle newline
            if ('\n' == ch) {
                // The text before the newline is flushed even when empty, giving a zero-length
                // segment.
                addSegment(itemIdx, segmentStart, i, colorIdx, fontIdx, currentSegmentWidth);
                addMarker(true);
                segmentStart = lastWordBreak = i + 1;
                currentSegmentWidth = currentWordWidth = 0;
                remainingWidth = maxWidth;
                i++;
                continue;
            }

            // Check for smiley markup
            int smileyIdx = -1;
            if (processMarkup) {
                smileyIdx = smileys.matchAt(text, i);
            }

            if (-1 != smileyIdx) {
                // Flush any pending text segment before the smiley
                int smileyStart = i;
                if (segmentStart < smileyStart) {
                    addSegment(itemIdx, segmentStart, smileyStart, colorIdx, fontIdx, currentSegmentWidth);
                    if (remainingWidth <= 0) {
                        addMarker(false);
                        remainingWidth = maxWidth;
                    }
                }

                // Add smiley icon as drawable
                Icon smileyIcon = smileys.get(smileyIdx);
                short smileyItemIdx = addItemRef(smileyIcon);

                short[] smileyRow = new short[3];
                smileyRow[0] = 1;
                smileyRow[1] = smileyItemIdx;
                smileyRow[2] = (short) smileyIdx;

                int iconWidth = smileyIcon.width;
                remainingWidth -= iconWidth;
                // A smiley that reaches or passes the edge moves to a new line, which then starts
                // with its width used.
                if (remainingWidth <= 0) {
                    addMarker(false);
                    remainingWidth = maxWidth - iconWidth;
                }
                addRowData(smileyRow, iconWidth);

                // Skip past the smiley text
                String smileyText = smileys.getText(smileyIdx);
                i = lastWordBreak = segmentStart = smileyStart + smileyText.length();
                currentSegmentWidth = currentWordWidth = 0;

                // Limit total smileys
                smileyCount--;
                if (smileyCount == 0) {
                    processMarkup = false;
                }
                continue;
            }

            // Regular character
            int charWidth = font.charWidth(ch);
            currentWordWidth += charWidth;
            currentSegmentWidth += charWidth;
            remainingWidth -= charWidth;

            if (' ' == ch) {
                // Word boundary
                currentWordWidth = 0;
                lastWordBreak = i + 1;
            } else if (remainingWidth <= 0) {
                // Line is full
                if (segmentStart < lastWordBreak) {
                    // Break at last word boundary
                    addSegment(itemIdx, segmentStart, lastWordBreak, colorIdx, fontIdx,
                            currentSegmentWidth - currentWordWidth);
                    // Worked case, maxWidth 50 and 10-pixel characters on an empty line, text ab
                    // cde: d brings the remaining width to 0, so ab and its space go out at width
                    // 30 and the new line carries cd's 20 pixels.
                    addMarker(false);

                    segmentStart = lastWordBreak;
                    remainingWidth = maxWidth - currentWordWidth;
                    currentSegmentWidth = currentWordWidth;
                } else if (currentWordWidth < maxWidth) {
                    // Word fits on next line
                    if (lineWidth > 0) {
                        // The pending run is a single word, so it moves down only when earlier
                        // rows occupy this line.
                        addMarker(false);
                    }
                    remainingWidth = maxWidth - currentWordWidth;
                    currentSegmentWidth = currentWordWidth;
                } else {
                    // Word is too long — break mid-word
                    addSegment(itemIdx, segmentStart, i, colorIdx, fontIdx, currentSegmentWidth);
                    addMarker(false);

                    // A word at least as wide as the line is split before the current character,
                    // which starts the next line.
                    segmentStart = lastWordBreak = i;
                    currentWordWidth = charWidth;
                    currentSegmentWidth = charWidth;
                    remainingWidth = maxWidth - charWidth;
                }
            }

            i++;
        }

        // Flush final segment
        if (segmentStart < text.length()) {
            addSegment(itemIdx, segmentStart, text.length(), colorIdx, fontIdx, currentSegmentWidth);
        }
    }
}
