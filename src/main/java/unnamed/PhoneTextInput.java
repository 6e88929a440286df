package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Phone-style multi-tap text entry.
 */
public final class PhoneTextInput implements ViewHandler {

	/**
	 * Chosen from setting 109 on each setActive call; when it changes while active, the key map is
	 * reloaded.
	 */
	private boolean qwertyMode = false;

    /** Current height of the popup text editor. */
    private int popupHeight = 0;
    private int anchorX = 0;
    private int anchorY = 0;
    private int firstLine = 0;

    private StringBuffer text = new StringBuffer();
    private MessagePanel lines = new MessagePanel(-1);
    private boolean active = false;
    private boolean shifted = false;

    /** Mapping of keys to chars. */
    private String keyMap;
    /** Same as keyMap, but every line is a separate entry. */
    private String[] keyMapRows;

    /**
     * The key fields below hold defaults until a map file loads; the map file can override them.
     */
    private int predictToggleKey = 0; // none by default
    private int shiftKey = 1048582;
    private int modeKey = 0; // none by default
    private boolean predictive = false; // start with non-predictive mode
    private int menuKey = 42;
    private int backspaceKey = 1048577;

    /** Case mode for entry. */
    private byte caseMode = 0;
    /** How many times a key has been pressed while in this case mode. */
    private int pressCount = 0;

    /** Labels for case modes. */
    private static final String caseLabels[] = {"abc", "Abc"};
    /** Last pressed key. */
    private int lastKey = -1;
    /** How many times key was pressed. */
	private int cycleIndex = 0;
    /**
     * Zero means no multi-tap is pending, so the next key always counts as a new press.
     */
    private long lastKeyTime = 0;
    /** Cursor position inside 'text' string. */
    private int cursor = 0;
    /** Cursor position line number. */
    private int selectedLine = 0;
    /** Cursor position sub-line offset. */
    private int selectedOffset = 0;


    /**
     * Get the key map character for given key.
     *
     * @param c Key
     * @param i Character index within the key map for the key
     */
    private char mapKey(char c, int i) {
        // keyMap holds one character per map entry after the first five, so index p matches
        // keyMapRows[p + 5]. Keys not in the map are returned unchanged.
        int p = this.keyMap.indexOf(c);
        if (p >= 0) {
            // i must be below the row length; typeChar keeps cycleIndex within that range.
            c = this.keyMapRows[p + 5].charAt(i);
        }

        return c;
    }

    /**
     * Activates or deactivates the editor.
     *
     * @param active Activation state, true making the editor active
     */
    public final void setActive(boolean active) {
        this.active = active;

        // The map is reloaded only when the mode changed or no map is loaded yet.
        boolean oldQwerty = this.qwertyMode;
        this.qwertyMode = (1 == Settings.getInt(109));

        if (this.active) {
            if ((this.qwertyMode != oldQwerty) || (null == this.keyMap)) {
                try {
                    MapFileReader mfr = new MapFileReader();
                    mfr.load(this.qwertyMode ? "/qwerty-map.txt" : "/phone-map.txt");
                    String[] parts = mfr.values;
                    String[] keypad = mfr.keys;
                    StringBuffer km = new StringBuffer();
                    // The first five entries are control-key codes read below, not character rows.
                    for (int i = 5; i < keypad.length; ++i) {
                        km.append(keypad[i]);
                    }
                    this.keyMap = km.toString();
                    this.keyMapRows = mfr.values;

                    // Extract separate keys.
                    if (this.qwertyMode) {
                        this.predictToggleKey = StringUtils2.parseInt(parts[0], 0);
                        this.shiftKey = StringUtils2.parseInt(parts[1], 1048582);
                        this.backspaceKey = StringUtils2.parseInt(parts[2], 8);
                        this.menuKey = StringUtils2.parseInt(parts[3], 0);
                        this.modeKey = StringUtils2.parseInt(parts[4], 12);
                    } else {
                        // Phone mode reads only entries 2 and 3. The toggle, shift and mode keys
                        // keep whatever values they already hold.
                        this.backspaceKey = StringUtils2.parseInt(parts[2], 1048577);
                        this.menuKey = StringUtils2.parseInt(parts[3], 42);
                    }

                    System.out.println("in " + keyMap);
                } catch (Exception ue) {
                    // Consider non-active if fails to load.
                    this.active = false;
                }
            }
        }
    }

    /**
     * Returns the activation state of the editor.
     */
    public final boolean isActive() {
        return this.active;
    }

    /**
     * Get the current height of the editor popup window.
     */
    public final int getPopupHeight() {
        // Zero when inactive, so callers reserve no space for a hidden popup.
        return this.active ? this.popupHeight : 0;
    }

    /**
     * Returns the estimated full height of the popup edit panel.
     */
    public static int computePopupHeight() {
        // Two text rows plus 2 px of border, e.g. a font height of 12 gives 26.
        return (Canvas.fonts[0].getHeight() << 1) + 2;
    }

    /**
     * Sets the anchor of the popup window.
     *
     * @param y Y coordinate.
     * @param x Width of the popup.
     */
    public final void setAnchor(int y, int x) {
        this.anchorY = y;
        // x is used as the popup width throughout, not a position.
        this.anchorX = x;

        this.popupHeight = computePopupHeight();
    }

    /**
     * Get one line of text.
     *
     * @param line Line number.
     * @return Text on the line. Never null.
     */
    private String getLine(int line) {
        if (line < this.lines.getLineCount()) {
            MessagePanel mp = this.lines;
            // After the line index, layout holds a tag (0 for text), the segment index, the start
            // offset and the length. Any other tag yields an empty line.
            int l = mp.getLineIndex(line, 1) + 1;
            // Guards the three reads after l against running past the layout array.
            if ((l + 3) < mp.layout.length) {
                if (0 != mp.layout[l]) {
                    return "";
                }

                String lp = mp.getSegmentText(mp.layout[l + 1]);
                return lp.substring(mp.layout[l + 2],
                        mp.layout[l + 2] + mp.layout[l + 3]);
            }
        }

        return "";
    }

    /**
     * Paints the text input popup to specified graphics context.
     */
    public final void paintPopup(Graphics g) {
        if (!this.active) {
            return;
        }

        Font smallFont = Canvas.fonts[0];
        g.setStrokeStyle(Graphics.SOLID);

        g.setFont(smallFont);
        // Label box is four '#' widths wide, e.g. 6 px per char gives 24.
        int caseLabelWidth = smallFont.charWidth('#') << 2;
        g.setColor(0xffffff);
        g.setClip(this.anchorX - caseLabelWidth, this.anchorY - smallFont.getHeight(),
                caseLabelWidth, smallFont.getHeight());
        // Corner radius is 30% of the font height, at least 4: height 12 gives 4, height 20 gives
        // 6.
        int rect = Math.max(4, smallFont.getHeight() * 30 / 100);
        // The box extends rect px past the clip to the right and bottom, so only the left and top
        // edges show, with the top-left corner rounded.
        g.fillRoundRect(this.anchorX - caseLabelWidth, this.anchorY - smallFont.getHeight(),
                caseLabelWidth + rect, smallFont.getHeight() + rect, rect, rect);
        g.setColor(0x000000);
        g.drawRoundRect(this.anchorX - caseLabelWidth, this.anchorY - smallFont.getHeight(),
                caseLabelWidth + rect, smallFont.getHeight() + rect, rect, rect);
        g.setColor(0x404040);
        g.drawString(caseLabels[this.caseMode], this.anchorX - caseLabelWidth + rect,
			this.anchorY - smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);

        // setClip replaces the label clip above rather than intersecting with it.
        g.setClip(0, this.anchorY, this.anchorX, this.popupHeight);

        // Draw the text box.
        g.setColor(0xffffff);
        g.fillRect(0, this.anchorY, this.anchorX, this.popupHeight);
        g.setColor(0x000000);
        g.drawRect(0, this.anchorY, this.anchorX, this.popupHeight);

        g.setColor(0xd0d0d0);
        g.drawLine(3, this.anchorY + smallFont.getHeight() + 1,
                this.anchorX - 6, this.anchorY + smallFont.getHeight() + 1);
        g.drawLine(3, this.anchorY + (smallFont.getHeight() << 1) + 1,
                this.anchorX - 6, this.anchorY + (smallFont.getHeight() << 1) + 1);

        g.setColor(0x000000);

        // Draw the text itself.
        g.setColor(0);
        // Only two rows are shown, matching computePopupHeight.
        for (int i = 0; i < 2; ++i) {
            String line = this.getLine(this.firstLine + i);
            int x = 3 + 2;
            int y = this.anchorY + smallFont.getHeight() * i;

            int len = line.length();
            // selIndex becomes selectedOffset - 1 on the cursor row and -2 elsewhere. Offset 0
            // gives -1, which leaves the cursor at the left inset.
            int selIndex = ((this.firstLine + i) == this.selectedLine)
                    ? this.selectedOffset : -1;
            selIndex--;

            int cursorX = 3 + 2;
            for (int c = 0; c < len; ++c) {
                char ch = line.charAt(c);
                int adv = smallFont.charWidth(ch);
                g.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);

                x += adv;

                if (c == selIndex) {
                    cursorX = x;
                    g.setColor(0x000000);
                }
            }
            // An offset past the last character puts the cursor one space width after the text.
            if (len <= selIndex) {
                cursorX = x + smallFont.charWidth(' ');
            }

            // Only the cursor row has selIndex of -1 or more.
            if (-1 <= selIndex) {
                g.setColor(0x0000ff);
                g.fillRect(cursorX + 1, y + 2, 2, smallFont.getHeight() - 2);
                g.setColor(0x000000);
            }
        }
    }

    /**
     * Sets cursor location to given position inside the text box.
     *
     * @param pos Index. Must be less than or equal to text.length().
     */
    private void setCursor(int pos) {
        // pos is stored unchecked; handleCursorKey wraps -1 and length + 1 after this call.
        this.cursor = pos;
		this.selectedLine = 0;
        this.selectedOffset = 0;

        int remaining = this.cursor;
        for (int i = 0; i < this.lines.getLineCount(); ++i) {
            int lineLen = this.getLine(i).length();
            if (this.lines.hasLineBreak(i)) {
                ++lineLen; // '\n'
            }

            // Moves to the next line only when strictly past this line's end. For lines "ab\n" and
            // "cd", cursor 3 lands on line 0 at offset 3, and the break check below moves it to
            // line 1 at offset 0.
            if (remaining >= lineLen + 1) {
                remaining -= lineLen;
				++this.selectedLine;
            } else {
                this.selectedOffset = remaining;

                if (remaining == lineLen) {
                    if (this.lines.hasLineBreak(i)) {
                        this.selectedLine++;
                        this.selectedOffset = 0;
                    }
                }

                break;
            }
        }

        // Keeps selectedLine inside the two visible rows and stops scrolling at the last full
        // page. E.g. selectedLine 5 with 6 lines gives firstLine 4.
        this.firstLine = Math.max(this.firstLine, Math.max(
			this.selectedLine - 2 + 1, 0));
        this.firstLine = Math.min(this.firstLine, Math.min(
			this.selectedLine, Math.max(0, this.lines.getLineCount() - 2)));
	}

	/**
	 * Appends new text to the editing flow.
	 *
	 * @param ie Input text.
	 */
	public final void attach(Attachment ie) {
		if (ie instanceof TextInsertEvent) {
            TextInsertEvent tie = (TextInsertEvent)ie;
            // Insert the text at the cursor, or append it at the end.
            String newText = new StringBuffer(" ")
                .append(tie.getText())
                .append(" ")
                .toString();

            this.resetCycle();

            if (this.cursor < this.text.length()) {
                this.text.insert(this.cursor, newText);
            } else {
                // Pulls the cursor back to the end before appending.
                this.setCursor(this.text.length());
                this.text.append(newText);
            }

            // relayout must run before setCursor, which walks the line model to place the cursor.
            this.relayout();
            this.setCursor(this.cursor + newText.length());
        }
    }

    /**
     * Reset multi-key cycle.
     */
    private void resetCycle() {
        // A zero time forces the next key to count as a new press, so it cannot overwrite a
        // character by cycling.
        this.lastKeyTime = 0;
        this.lastKey = -1;
        this.cycleIndex = 0;
    }

    /**
     * Updates text layout from text.
     */
    private void relayout() {
        // 10 px narrower than the popup, matching the 5 px text inset used in paintPopup.
        TextLayout tl = new TextLayout(-1, Canvas.fonts, this.anchorX - 10);
        tl.addText(this.text.toString(), (byte)0, (byte)0);

        this.lines = tl.getModel();
    }

    /**
     * Returns the character which should appear in the text
     * box, when a key is being typed on.
     *
     * @return Character for the last pressed key.
     */
    private char currentChar() {
        char ch = (char)this.lastKey;
        // In qwerty mode a key cycles through its map row only when predictive mode is on.
        // Otherwise it types itself, uppercased while shift is held.
        if (this.qwertyMode) {
            // Switch normal letter to the one underneath it.
            if (this.predictive) {
                ch = this.mapKey(ch, this.cycleIndex);
            }

            if (this.shifted) {
                ch = StringUtils.toUpperCase(ch);
            }
        } else {
            // Handle multi-tapping of keys by selecting character
            // from the key map.
            ch = this.mapKey(ch, this.cycleIndex);

            // caseMode 1 uppercases every character; pressCount handling in updateCaseMode limits
            // it to one character.
            if (1 == this.caseMode) {
                // Capitalized.
                ch = StringUtils.toUpperCase(ch);
            }
        }

        return ch;
    }

    /**
     * Sets case mode. Resets case mode press count.
     *
     * @param cm New case mode.
     */
    private void setCaseMode(byte cm) {
        this.caseMode = cm;
        this.pressCount = 0;
    }

    /**
     * Updates case mode in appropriate cases, such as after backspace.
     */
    private void updateCaseMode() {
        // Empty text always starts in capital mode.
        if (0 == this.text.length()) {
            this.setCaseMode((byte)1);
            return;
        }

        // Needs two characters before the cursor, so text like ". " right after punctuation
        // re-enters capital mode.
        if ((1 < this.cursor) && (this.cursor <= text.length())) {
            if (-1 != " ".indexOf(text.charAt(this.cursor - 1))) {
                // If is space...
                if (-1 != ".!?".indexOf(text.charAt(this.cursor - 2))) {
                    // After end of sentence, capitalize.
                    this.setCaseMode((byte)1);
                    return;
                }
            }
        }

        // typeChar calls this before incrementing pressCount. In capital mode the first character
        // is uppercase, and the next key drops back to lowercase.
        if (1 == this.pressCount) {
            // Reset to lowercase.
            this.setCaseMode((byte)0);
        }
    }

    /**
     * Checks if the key is a cursor navigation key, and if so handles it.
     *
     * @param key Query key
     * @return true Key was handled
     */
    private boolean handleCursorKey(int key) {
        // Left wraps from the start to the end of the text; right wraps from the end to the start.
        if (1048586 == key) {
            this.setCursor(this.cursor - 1);
            if (-1 == this.cursor) {
                this.setCursor(this.text.length());
            }

            this.resetCycle();
            return true;
        } else if (1048585 == key) {
            this.setCursor(this.cursor + 1);
            if (this.text.length() < this.cursor) {
                this.setCursor(0);
            }

            this.resetCycle();
            return true;
        }

        return false;
    }

    /**
     * Handle key press, which is not a 'menu' key.
     *
     * @param esc Edit screen where the event occurred.
     * @param key Key mask.
     * @param gameKey Navigation code of the key.
     * @param type Event type.
     * @return If the key was handled.
     */
    private boolean handleKey(EditScreen esc, int key, int gameKey, int type) {
        // Multi-tap key repeat check in ms.
        final long timeout = 600;

        // Press if key was pressed recently enough.
        long thisTime = System.currentTimeMillis();
        // A press is new when no tap is pending or more than 600 ms have passed since the last
        // one.
        boolean newPress = ((0 == this.lastKeyTime) || (this.lastKeyTime + timeout < thisTime));

        // Enter (10) maps to the send command and is tried before any other handling.
        int cmd = (10 == key) ? 1048589 : 0;
		if (this.handleCommand(esc, key, cmd, type)) {
			return true;
		}

        if (this.shiftKey == key) {
            // Press (1) sets shift and any other type except 2 clears it. Type 2 leaves shift
            // unchanged.
            if (2 != type) {
                this.shifted = (1 == type);
            }
        }

        if (1 != type) {
            // Ignore key hold and release events.
            return false;
        }

        if (this.predictToggleKey == key) {
            // Switch predictive mode.
            this.predictive = !this.predictive;
        } else if (this.modeKey == key) {
            // Switch edit mode.
            this.setActive(false);
        } else if (this.backspaceKey == key) {
            // Backspace.
            if (0 < this.text.length() && this.cursor > 0) {
                this.setCursor(this.cursor - 1);
                this.text.deleteCharAt(this.cursor);
                this.relayout();
            }

            this.updateCaseMode();
        } else if (this.menuKey == key) {
            Menus.show(this);
        } else if (((32 <= key) && (key < 256))
                || (61441 == key)
                || (10 == key)) // Letter, digit or special
        { // ascii
            // Records the time so a quick repeat of the same key can cycle.
            this.lastKeyTime = thisTime;
            this.typeChar((char)key, newPress);

            return true;
        } else {
            // For example, navigation keys arrive here.
            this.lastKeyTime = 0;
            if (!newPress) {
                this.updateCaseMode();

                return true;
            }

            return this.handleCursorKey(gameKey);
        }

        // Control keys end any pending multi-tap cycle.
        this.lastKeyTime = 0;
        return true;
    }

    /**
     * Type a character onto the text editor.
     *
     * @param ch Character to type.
     * @param newPress Whether this is a new press rather than a repeated tap.
     */
    private void typeChar(char ch, boolean newPress) {
        // Multi-key press / standard press distinction logic.
        if ((this.lastKey == ch) && !newPress && (cursor > 0)) {
            // Is a multi-key press.
            int cycleCount;
            // A repeat needs the same key within the timeout and a character before the cursor,
            // because it overwrites cursor - 1.
            if (this.qwertyMode && !this.predictive) {
                // No cycles at all.
                cycleCount = 1;
            } else {
                // Find out how many cycles this key has.
                int p = this.keyMap.indexOf(ch);
                if (p < 0) {
                    // No cycles.
                    cycleCount = 1;
                } else {
                    // The row length sets the cycle: a 4-character row gives indices 0, 1, 2, 3,
                    // 0.
                    cycleCount = this.keyMapRows[p + 5].length();
                }
            }

            if (1 < cycleCount) {
                // Press is actually allowed to cycle.
                this.cycleIndex = (this.cycleIndex + 1) % cycleCount;

                text.setCharAt(this.cursor - 1, this.currentChar());
                this.relayout();
                return;
            }
        }

        // Runs before pressCount is incremented; see updateCaseMode.
        this.updateCaseMode();

        ++this.pressCount;
        this.lastKey = ch;
        this.cycleIndex = 0;
        char newChar = this.currentChar();

        if (this.cursor < this.text.length()) {
            this.text.insert(this.cursor, newChar);
        } else {
            // Clamps the cursor to the end before appending.
            this.setCursor(this.text.length());
            this.text.append(newChar);
        }
        // relayout must come before setCursor.
        this.relayout();
        this.setCursor(this.cursor + 1);
    }

	/**
	 * Handles commands, for example OK key and navigation keys in contexts of
	 * comma-finished phrases.
	 */
	private boolean handleCommand(EditScreen esc, int key, int cmd, int type) {
		// Only press events (type 1) trigger commands.
		if (1 == type) {
			String newText = this.text.toString();
			switch (key) {
			case 1048580:
			case 1048581:
				esc.onSideKey();
				return true;
			}

			if (1048589 == cmd) {
				// Text ending with a comma and two spaces is cleared without sending.
				if (!newText.endsWith(",  ")) {
					esc.getMessageSender().sendMessage(esc.getRecipient(), newText, true);
				}
				// After a send the editor is cleared and closed.
				this.setText("");
				esc.refresh();
				this.setActive(false);

				return true;
			}
		}

		return false;
	}

	/**
	 * Handles reception of key events.
	 */
	public final boolean handleKeyEvent(
		EditScreen ees, int key, int cmd, int type)
	{
		// Pass keys if editor not active.
		if (!this.active) {
			return false;
		}

		// Key 35 is consumed for every event type but changes case mode only on press.
		if (35 == key) {
			if (1 == type) {
				this.setCaseMode((byte)((this.caseMode + 1) % 2));
				ees.refresh();
			}

			return true;
		}

		// Repeat events (type 2) are handled like presses, so a repeat within 600 ms cycles the
		// digit's characters.
		if (((1 == type) || (2 == type))) {
			long currentTime = System.currentTimeMillis();
			boolean newPress = ((0 == this.lastKeyTime)
							|| (this.lastKeyTime + 600L < currentTime));

			boolean handled;
			if ((48 <= key) && (key <= 57)) {
				this.lastKeyTime = currentTime;
				this.typeChar((char)key, newPress);
				handled = true;
			} else {
				this.lastKeyTime = 0;
				if (this.menuKey == key) {
					Menus.show(this);

					handled = true;
				} else if ((this.backspaceKey == key) || (1048578 == key)) {
					this.resetCycle();
					if (0 < this.text.length() && this.cursor > 0) {
						this.setCursor(this.cursor - 1);
						this.text.deleteCharAt(this.cursor);
						this.relayout();
					}
					this.updateCaseMode();

					handled = true;
				} else if (1048589 == cmd) {
					handled = false;
				} else if (!newPress) {
					this.updateCaseMode();
					handled = true;
				} else {
					handled = this.handleCursorKey(cmd);
				}
			}

			// Press.
			if (handled) {
				ees.refresh();
				return true;
			}
		}

		return this.handleCommand(ees, key, cmd, type);
	}

	final boolean handleKeyPress(
		EditScreen ees, int key, int gameKey, int type)
	{
		boolean handled = this.handleKey(ees, key, gameKey, type);
		if (handled) {
			ees.refresh();
		}

		return handled;
	}

	public final String getText() {
		return this.text.toString();
	}

	/**
	 * Sets the text box contents for editing.
	 *
	 * @param text Edit data.
	 */
	public final void setText(String text) {
		// updateCaseMode reads the old cursor, which may exceed the new length; its bounds check
		// covers that. relayout must precede setCursor.
		this.text = new StringBuffer(StringUtils.normalize(text));
		this.updateCaseMode();
		this.relayout();

		// Move cursor to end.
		this.setCursor(this.text.length());
	}
}
