/*
 * A form of MenuItem rows built by the add methods: kind 0 text, 1 text field, 2 checkbox, 3
 * choice, 4 level slider and 5 image. createItem lays out each row's text once into a
 * MessagePanel, and addItem caches its height, which BaseListView reads through getItemHeight.
 * Activating a row toggles it in place, or opens an Option editor or a ChoiceScreen whose result
 * comes back through setEnabled or writeSection. Left and right keys change sliders and choices
 * directly. Every change goes through notifyChanged, which tells the owner and repaints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class MenuForm extends BaseListView implements EventSink {
   private Font selectedFont;
   private Font font;
   public Font[] fonts;
   public Vector items = new Vector();
   /**
    * Receives applyState for the two closing commands; owner separately receives per-row changes.
    */
   public EventSink listener;
   public EventSink owner;
   private int padding = 3;
   private int gap = 3;
   private Option editor;
   /**
    * Model of the ChoiceScreen opened for a kind 3 row; its result comes back through
    * writeSection.
    */
   private ChoiceModel choices;

   public MenuForm(String title, String okLabel, String backLabel, EventSink listener) {
      super(Language.translate(title));
      this.listener = listener;
      this.fonts = Canvas.fonts;
      this.selectedFont = this.fonts[1];
      this.font = this.fonts[0];
      this.mode = 1;
      this.setup(okLabel, okLabel, backLabel, true);
   }

   protected final void onCommand(int id) {
      switch (id) {
         // With no listener both commands just close; otherwise applyState gets false for 1048592
         // and true for 1048593.
         case 1048592:
            if (this.listener == null) {
               this.close();
            } else {
               this.listener.applyState(this, false);
            }
            break;
         case 1048593:
            if (this.listener == null) {
               this.close();
            } else {
               this.listener.applyState(this, true);
            }
            break;
         case 1048594:
            // cursor is the list's current row index, inherited from BaseListView.
            MenuItem item = (MenuItem)this.items.elementAt(this.cursor);
            // Disabled rows ignore activation entirely.
            if (item.disabled) {
               return;
            }

            switch (item.kind) {
               // Text rows and unlisted kinds do nothing; kind 6 only reports a change.
               case 0:
               default:
                  return;
               case 1:
                  String itemText = item.content.plainText();
                  // The editor is prompted with the row's plain text, limited to maxLength and
                  // given the row's flags; setEnabled later copies its text back into the row at
                  // cursor.
                  this.editor = new Option().init(itemText, item.maxLength, item.flags);
                  this.editor.setListener(this);
                  this.editor.setText(item.value);
                  this.editor.show();
                  return;
               case 2:
                  item.checked = !item.checked;
                  break;
               case 3:
                  this.choices = new ChoiceModel();

                  for(int selected = 0; selected < item.choices.length; ++selected) {
                     // Each choice's id is its position, so writeSection receives the new
                     // selectedIndex directly.
                     this.choices.add(item.choices[selected], (Icon)null, selected);
                  }

                  // setCursor takes an id, which equals the index here.
                  this.choices.setCursor(item.selectedIndex);
                  this.choices.listener = this;
                  (new ChoiceScreen(this.choices)).show();
                  return;
               case 6:
                  break;
            }

            this.notifyChanged(item);
      }

   }

   protected final void onKey(int id, int keyCode, int eventType) {
      // Keys go to the base list when the event type is 3, the form is empty, or editItem does not
      // use the key.
      if (3 == eventType || this.items.isEmpty() || !this.editItem(keyCode)) {
         super.onKey(id, keyCode, eventType);
      }

   }

   // Left/right keys adjust sliders and cycle choices in place.
   private boolean editItem(int keyCode) {
      MenuItem item = (MenuItem)this.items.elementAt(this.cursor);
      if (item.disabled) {
         return false;
      } else if (4 == item.kind) {
         // Slider levels are clamped to 0..10, matching the 11 bars that paintItem draws.
         int value = item.level;
         if (1048586 == keyCode) {
            --value;
         } else {
            if (1048585 != keyCode) {
               return false;
            }

            ++value;
         }

         item.level = Math.max(0, Math.min(value, 10));
         this.notifyChanged(item);
         return true;
      } else if (3 == item.kind) {
         if (1048586 == keyCode) {
            // Adding the length keeps the operand non-negative, e.g. with 3 choices, index 0 steps
            // back to (0 - 1 + 3) % 3 = 2.
            item.selectedIndex = (item.selectedIndex - 1 + item.choices.length) % item.choices.length;
         } else {
            if (1048585 != keyCode) {
               return false;
            }

            item.selectedIndex = (item.selectedIndex + 1) % item.choices.length;
         }

         this.notifyChanged(item);
         return true;
      } else {
         return false;
      }
   }

   public final MenuItem createItem(int id, byte kind, String content, String value) {
      MenuItem item = new MenuItem();
      item.id = id;
      item.kind = kind;
      if (content != null || value != null) {
         // Text width excludes the scrollbar and padding on both sides; checkboxes also reserve
         // fontHeight + padding for the box.
         int maxWidth = LayoutConstants.width() - LayoutConstants.scrollbarWidth - (this.padding << 1);
         if (2 == kind) {
            maxWidth -= this.getFontHeight() + this.padding;
         }

         TextLayout composer = new TextLayout(-1, this.fonts, maxWidth);
         if (content != null) {
            composer.addText(content, (byte)1, (byte)1);
            // The line break puts value on its own line below content.
            composer.addLineBreak();
         }

         if (value != null) {
            composer.addText(value, (byte)1, (byte)0);
         }

         // With both strings null, content stays null and measureItemHeight counts no text height.
         item.content = composer.getModel();
      }

      return item;
   }

   public final void clearItems() {
      this.reset();
      this.items.removeAllElements();
   }

   public final void addChoice(int id, String key, String sourceText, int initialIndex) {
      // Choices are written as one '|'-separated string, and each part is translated on its own.
      String[] parts = StringUtils2.split(sourceText, '|');

      for(int i = 0; i < parts.length; ++i) {
         parts[i] = Language.translate(parts[i]);
      }

      this.addChoice(id, key, parts, initialIndex);
   }

   public final void addChoice(int id, String key, String[] choices, int selectedIndex) {
      if (key == null) {
         // A blank key still gives the row a label line above the box.
         key = " ";
      }

      MenuItem item = this.createItem(id, (byte)3, null, Language.translate(key));
      item.choices = choices;
      // An oversized start index wraps, e.g. 5 with 3 choices becomes 2.
      item.selectedIndex = selectedIndex % item.choices.length;
      this.addItem(item);
   }

   public final void addCheckbox(int id, String key, boolean defaultChecked) {
      if (key == null) {
         key = " ";
      }

      MenuItem item = this.createItem(id, (byte)2, null, Language.translate(key));
      item.checked = defaultChecked;
      this.addItem(item);
   }

   public final void addText(String text) {
      this.addItem(this.createItem(-1, (byte)0, Language.translate(text), null));
   }

   public final void addText(String label, String value) {
      this.addItem(this.createItem(-1, (byte)0, Language.translate(label), value));
   }

   public final void addField(int id, String label, String text, int maxLength) {
      this.addField(id, label, text, maxLength, 0);
   }

   public final void addSecureField(int id, String label, String text, int maxLength) {
      // Flag 65536 makes paintItem show asterisks instead of the value.
      this.addField(id, label, text, maxLength, 65536);
   }

   public final void addField(int id, String label, String text, int maxLength, int flags) {
      if (label == null) {
         label = " ";
      }

      MenuItem item = this.createItem(id, (byte)1, null, Language.translate(label));
      String normalized = StringUtils.normalize(text);
      // Text longer than maxLength is cut to fit, so the editor starts within its limit.
      if (normalized.length() > maxLength) {
         normalized = normalized.substring(0, maxLength);
      }

      item.value = normalized;
      item.flags = flags;
      item.maxLength = maxLength;
      // Only flags exactly equal to 131072 make the field read-only; disabled rows ignore
      // activation and arrow keys and are drawn in colour 46.
      if (131072 == flags) {
         item.disabled = true;
      }

      this.addItem(item);
   }

   public final void removeCommandItem() {
      try {
         for(int i = 0; i < this.items.size(); ++i) {
            // Removes only the first row whose id is 1.
            if (((MenuItem)this.items.elementAt(i)).id == 1) {
               this.items.removeElementAt(i);
               this.invalidate();
               break;
            }
         }
      } catch (Exception ignored) {
      }

   }

   public final MenuItem findItem(int id) {
      for(int i = 0; i < this.items.size(); ++i) {
         if (((MenuItem)this.items.elementAt(i)).id == id) {
            return (MenuItem)this.items.elementAt(i);
         }
      }

      return null;
   }

   public final int getStoredValue() {
      try {
         // Reads the level of the row with id 67; if there is no such row, the exception is caught
         // and 0 is returned.
         return this.findItem(67).level;
      } catch (Exception ignored) {
         return 0;
      }
   }

   public final String getString(int id) {
      try {
         // Each getter returns a default when no row has the id, because the null dereference is
         // caught.
         return this.findItem(id).value;
      } catch (Exception ignored) {
         return null;
      }
   }

   public final int getInt(int id) {
      try {
         return this.findItem(id).selectedIndex;
      } catch (Exception ignored) {
         return 0;
      }
   }

   public final String getSelectedChoice(int id) {
      try {
         // A missing row, null choices or an out-of-range index all yield null.
         return this.findItem(id).choices[this.findItem(id).selectedIndex];
      } catch (Exception ignored) {
         return null;
      }
   }

   public final boolean isChecked(int id) {
      try {
         return this.findItem(id).checked;
      } catch (Exception ignored) {
         return false;
      }
   }

   public final int getItemCount() {
      return this.items.size();
   }

   private void notifyChanged(MenuItem item) {
      if (this.owner != null) {
         this.owner.onItemChanged(item.id);
      }

      this.invalidate();
   }

   public final int getFontHeight() {
      return this.fonts[0].getHeight();
   }

   public final int measureItemHeight(MenuItem item) {
      // layout[0] is the laid-out text height, which paintItem also uses as textHeight.
      int main = item.content == null ? 0 : (int) item.content.layout[0];
      // Example: a kind 1 row with 20 pixels of text, font height 16 and gap 3 gives 20 + 16 + 3 =
      // 39, raised to minRowHeight if needed, then 2 more pixels.
      switch (item.kind) {
         case 0:
         case 2:
         case 6:
            main += this.gap;
            break;
         case 1:
         case 3:
            main += this.font.getHeight() + this.gap;
            break;
         case 4:
            int height = 3 * this.getFontHeight();
            main += Math.max(LayoutConstants.minRowHeight, height);
            break;
         case 5:
            main += item.icon.getHeight() + 2;
            break;
         case 7:
            main += this.font.getHeight() + this.gap;
      }

      // Text rows and image rows may be shorter than minRowHeight; every other kind may not.
      if (item.kind != 0 && 5 != item.kind) {
         main = Math.max(main, LayoutConstants.minRowHeight);
      }

      return main + 2;
   }

   public final void addItem(MenuItem item) {
      item.height = this.measureItemHeight(item);
      this.items.addElement(item);
      this.invalidate();
   }

   protected final int getItemHeight(int index) {
      return ((MenuItem)this.items.elementAt(index)).height;
   }

   protected final boolean isSelectable(int index) {
      if (index >= 0 && this.items.size() > index) {
         // Text rows (kind 0) are never selectable, as are out-of-range indices.
         return ((MenuItem)this.items.elementAt(index)).kind != 0;
      } else {
         return false;
      }
   }

   protected final boolean isCurrentSelectable() {
      MenuItem item = (MenuItem)this.items.elementAt(this.cursor);
      return item.kind != 0;
   }

   public final void setEnabled(Option screen, boolean state) {
      // Applies only when the open editor reports true; any other screen or a false state is
      // ignored.
      if (this.editor == screen && state) {
         MenuItem item = (MenuItem)this.items.elementAt(this.cursor);
         item.value = this.editor.getText();
         this.editor = null;
         this.notifyChanged(item);
         this.reload();
      }

   }

   public final void writeSection(LayoutConstants screen, ChoiceModel choiceModel, int selectedIndex) {
      // Writes to the row at cursor, so the cursor must not move while the choice screen is open.
      MenuItem item = (MenuItem)this.items.elementAt(this.cursor);
      item.selectedIndex = selectedIndex;
      this.notifyChanged(item);
      screen.close();
   }

   protected final void paintItem(Canvas graphics, int index, int top, int width, int height, int from, int to) {
      MenuItem item = (MenuItem)this.items.elementAt(index);
      // Bottom of the drawable area, leaving the gap below each row empty.
      int bodyMargin = height - this.gap;
      int left = 2 + this.padding;
      int usableWidth = width - 2 * this.padding;

      if (2 == item.kind) {
         int fontHeight = this.getFontHeight();
         boolean checked = item.checked;
         int itemTop = top;
         int itemLeft = left;
         // The box side is the font height minus 4, rounded down to an even number, e.g. 15 gives
         // 10.
         int boxSize = this.getFontHeight() - 4 & ~1;
         itemLeft += 2;
         itemTop += 2;
         graphics.setColor((byte)48);
         graphics.fillRect(itemLeft + 1, itemTop + 1, boxSize - 1, boxSize - 1);
         graphics.setColor((byte)47);
         graphics.drawRect(itemLeft, itemTop, boxSize, boxSize);
         if (checked) {
            graphics.setColor((byte)47);
            itemLeft += 3;
            itemTop += 3;
            // The check mark is inset 3 pixels and 5 pixels smaller, e.g. 10 gives 5.
            boxSize -= 5;
            graphics.fillRect(itemLeft, itemTop, boxSize, boxSize);
         }

         // The label starts to the right of the checkbox.
         left += fontHeight + this.padding;
      } else if (4 == item.kind) {
         // slider: 11 rising bars, the first level + 1 of them highlighted
         int slotWidth = usableWidth / 11;
         graphics.setColor((byte)46);
         // Bars rise linearly: bar b is b * barRange / 11 pixels tall and at least 1; e.g. with
         // barRange 22, bar 10 is 20 pixels tall.
         int barRange = bodyMargin - this.selectedFont.getHeight();

         for(int bar = 0; bar < 11; ++bar) {
            int barHeight = Math.max(1, bar * barRange / 11);
            graphics.fillRect(left + bar * slotWidth, top + bodyMargin - barHeight - 1, slotWidth, barHeight);
         }

         graphics.setColor((byte)45);

         // Level 0 lights only the first bar, and level 10 lights all 11.
         for(int bar = 0; bar < item.level + 1; ++bar) {
            int barHeight = Math.max(1, bar * barRange / 11);
            graphics.fillRect(left + bar * slotWidth, top + bodyMargin - barHeight - 1, slotWidth, barHeight);
         }
      }

      int textHeight = 0;
      if (item.content != null) {
         item.content.paint(this.fonts, graphics, left, top, 0, bodyMargin);
         textHeight = 0 + item.content.layout[0];
      }

      if (1 == item.kind || 3 == item.kind) {
         bodyMargin -= 3;
         // The field box fills the space between the text and bodyMargin minus 3.
         int boxHeight = bodyMargin - textHeight;
         graphics.setColor((byte)48);
         graphics.fillRect(left + 1, top + textHeight, usableWidth - 1, boxHeight);
         graphics.setColor((byte)47);
         graphics.drawRect(left, top + textHeight, usableWidth, boxHeight);
         String fieldText = 3 == item.kind ? item.choices[item.selectedIndex] : item.value;
         left += this.padding;
         usableWidth -= 2 * this.padding;
         if (!StringUtils.isEmpty(fieldText)) {
            if (65536 == item.flags) {
               // Secure values are masked with a fixed number of asterisks, whatever their length.
               fieldText = "******";
            }

            graphics.setColor(item.disabled ? (byte)46 : (byte)45);
            graphics.setFont(this.font);
            int textWidth = usableWidth;
            if (3 == item.kind) {
               // Choice text stops short of the arrow drawn at the right edge.
               textWidth -= this.getFontHeight() + this.padding;
            }

            graphics.drawStringInBox(fieldText, left, top + textHeight, textWidth, this.font.getHeight());
         }

         if (3 == item.kind) {
            graphics.setColor((byte)46);
            this.getFontHeight();
            int arrowX = left + usableWidth - this.getFontHeight();
            int arrowTop = top + textHeight;
            graphics.setColor((byte)47);
            // down arrow drawn as horizontal lines shrinking by two pixels each row
            int lineWidth = this.getFontHeight() - 4 | 1;
            int arrowHeight = (lineWidth + 1) / 2;
            int arrowY = arrowTop + (boxHeight / 2 - arrowHeight / 3);
            arrowX += 2;

            while(lineWidth > 0) {
               graphics.drawLine(arrowX, arrowY, arrowX + lineWidth, arrowY);
               lineWidth -= 2;
               ++arrowX;
               ++arrowY;
            }
         }
      }

      if (5 == item.kind) {
         graphics.drawImage(item.icon, left, top + textHeight, usableWidth, item.icon.getHeight());
      }

   }
}
