/*
 * Builds a scrolling form of rows held as FormItem objects, each marked by a type code:
 * appendLabel makes type 0, appendTextInput 1, appendChoice 2, appendSelector 3, appendGauge 4,
 * appendImage 5 and appendButton 6. createItem wraps each row's caption into a TextLayout model
 * and addItem measures the row, while the base list view drives display through getItemCount,
 * getItemHeight, isSelectable and paintItem. Left and right keys edit gauges and selectors in
 * place; selecting a text input or selector opens an Option text box or a ChoiceScreen whose
 * result returns through setEnabled or writeSection. Every edit reports the item's id to the
 * change listener, and getters read values back by id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FormScreen extends BaseListView implements EventSink {
  /**
   * Rows in display order; the base view's cursor indexes into it.
   */
  private Vector items = new Vector();
  /**
   * measureItem adds spacing to each row's height and paintItem takes it off again.
   */
  private int padding = 3;
  private int spacing = 3;
  private Font labelFont;
  private Font[] fonts;
  private Font selectedFont;
  /**
   * Receives accept or cancel through applyState; changeListener receives each edited item's id.
   */
  private EventSink listener;
  private EventSink changeListener;
  /**
   * The open text box, kept so setEnabled can match its callback.
   */
  private Option textBox;
  private ChoiceModel choiceModel;

  public FormScreen(String title, String okLabel, String backLabel, EventSink listener) {
    super(Language.translate(title));
    this.listener = listener;
    fonts = Canvas.fonts;
    selectedFont = fonts[1];
    labelFont = fonts[0];
    mode = 1;
    setup(okLabel, okLabel, backLabel, true);
  }

  public final void setChangeListener(EventSink listener) {
    changeListener = listener;
  }

  protected final void onKey(int key, int gameKey, int eventType) {
    // Except for type 3 events, the focused row first gets a chance to consume the key; blocked
    // rows never do.
    if (3 != eventType) {
      FormItem item = (FormItem) items.elementAt(this.cursor);
      boolean consumed;
      if (item.blocked) {
        consumed = false;
      } else if (4 == item.type) {
        consumed = adjustGauge(item, gameKey);
      } else if (3 == item.type) {
        consumed = cycleSelector(item, gameKey);
      } else {
        consumed = false;
      }
      if (consumed) {
        return;
      }
    }
    // Unconsumed type 1 events with these codes accept (true) or cancel (false) through the
    // listener, or close the form when none is set; everything else goes to the base view.
    if (1 == eventType) {
      switch (key) {
        case 1048576: {
          if (listener == null) {
            close();
            return;
          }
          listener.applyState(this, true);
          return;
        }
        case 1048577:
        case 1048578:
        case 1048579: {
          if (listener == null) {
            close();
            return;
          }
          listener.applyState(this, false);
          return;
        }
        default:
          break;
      }
    }
    super.onKey(key, gameKey, eventType);
  }

  // Left/right change the gauge level within 0..10
  private boolean adjustGauge(FormItem item, int phoneKey) {
    int level = item.level;
    if (this.isLeftKey(phoneKey)) {
      level--;
    } else if (this.isRightKey(phoneKey)) {
      level++;
    } else {
      return false;
    }

    // Clamped and still consumed at the limits: right at level 10 gives 11, stored as 10.
    item.level = Math.max(0, Math.min(level, 10));
    this.notifyItemChanged(item);
    return true;
  }

  // Left/right cycle through the selector options
  private boolean cycleSelector(FormItem item, int phoneKey) {
    if (this.isLeftKey(phoneKey)) {
      // Adding the length keeps the result non-negative: left at index 0 of 3 options gives
      // (0-1+3)%3 = 2.
      item.selectedIndex = (item.selectedIndex - 1 + item.options.length) % item.options.length;
    } else if (this.isRightKey(phoneKey)) {
      item.selectedIndex = (item.selectedIndex + 1) % item.options.length;
    } else {
      return false;
    }

    this.notifyItemChanged(item);
    return true;
  }

  private boolean isLeftKey(int keyCode) {
    return 1048586 == keyCode;
  }

  private boolean isRightKey(int keyCode) {
    return 1048585 == keyCode;
  }

  private void notifyItemChanged(FormItem item) {
    if (changeListener != null) {
      changeListener.onItemChanged(item.itemId);
    }

    this.invalidate();
  }

  /**
   * Drops all rows and both listeners so later edits report to no one.
   */
  public final void release() {
    clearItems();
    listener = null;
    changeListener = null;
  }

  public static void onInit() {
  }

  /**
   * Wraps the header, then a line break, then the text into one layout at the screen width less
   * scrollbar and both paddings; checkboxes lose another font height plus padding, matching the
   * shift paintItem applies before their text. With both strings null the layout stays null and
   * measureItem counts no caption.
   */
  public final FormItem createItem(int itemId, byte type, String header, String text) {
    FormItem item = new FormItem();
    item.itemId = itemId;
    item.type = type;
    if (header != null || text != null) {
      int width = LayoutConstants.width() - LayoutConstants.scrollbarWidth - (this.padding << 1);
      if (2 == type) {
        width -= this.getFontHeight() + this.padding;
      }

      TextLayout textLayout = new TextLayout(-1, fonts, width);
      if (header != null) {
        textLayout.addText(header, (byte)1, (byte)1);
        textLayout.addLineBreak();
      }

      if (text != null) {
        textLayout.addText(text, (byte)1, (byte)0);
      }

      item.layout = textLayout.getModel();
    }

    return item;
  }

  public final void clearItems() {
    reset();
    items.removeAllElements();
  }

  public final void appendSelector(int id, String name, String options, int defaultIndex) {
    // A null name becomes a single space so the row still gets a caption layout.
    FormItem item = this.createItem(id, (byte)3, null, Language.translate(name == null ? " " : name));
    item.options = StringUtils2.split(options, '|');

    for (int i = 0; i < item.options.length; ++i) {
      item.options[i] = Language.translate(item.options[i]);
    }

    // The default wraps by the option count: 4 with 3 options selects index 1.
    item.selectedIndex = defaultIndex % item.options.length;
    this.addItem(item);
  }

  public final void appendGauge(String name, int defaultLevel) {
    // Always uses id 67, the id readGaugeValue looks up; the level is stored in tenths, so 57
    // becomes 5 and getGaugeLevel later reports 50.
    FormItem item = this.createItem(67, (byte)4, null, Language.translate(name == null ? " " : name));
    item.level = defaultLevel / 10;
    this.addItem(item);
  }

  public final void appendChoice(int id, String name, boolean checked) {
    FormItem item = this.createItem(id, (byte)2, null, Language.translate(name == null ? " " : name));
    item.checked = checked;
    this.addItem(item);
  }

  public final void appendLabel(String text) {
    // Labels get id -1 and type 0, which isSelectable and hasItem reject.
    this.addItem(this.createItem(-1, (byte)0, Language.translate(text), null));
  }

  public final void appendLabelValue(String name, String value) {
    this.addItem(this.createItem(-1, (byte)0, Language.translate(name), value));
  }

  public final void appendText(String text) {
    this.appendLabelValue(null, text);
  }

  public final void appendButton(String name) {
    this.addItem(this.createItem(2, (byte)6, null, name));
  }

  public final void appendTextField(String name, String defaultValue) {
    // Uses id 1012, the id setTextFieldText updates, with a 64-character limit and constraints 0.
    this.appendTextInput(1012, name, defaultValue, 64, 0);
  }

  public final void appendTextInput(int id, String name, String defaultValue, int maxLength, int constraints) {
    FormItem item = this.createItem(id, (byte)1, null, Language.translate(name == null ? " " : name));
    String value;
    // The normalized default is cut to maxLength characters: "abcdef" with a limit of 4 becomes
    // "abcd".
    item.text = (value = StringUtils.normalize(defaultValue)).length() > maxLength ? value.substring(0, maxLength) : value;
    item.constraints = constraints;
    item.maxLength = maxLength;
    // A blocked row is skipped by onKey and onSelect and its value is painted in color 46 instead
    // of 45.
    if (131072 == constraints) {
      item.blocked = true;
    }

    this.addItem(item);
  }

  public final void appendImage(Image image) {
    FormItem item = this.createItem(-1, (byte)5, null, null);
    item.image = image;
    this.addItem(item);
  }

  /**
   * Removes only the first row with id 1, then repaints; any exception is swallowed.
   */
  public final void removeCommandItem() {
    try {
      for (int i = 0; i < this.items.size(); ++i) {
        if (((FormItem) this.items.elementAt(i)).itemId == 1) {
          this.items.removeElementAt(i);
          this.invalidate();
          return;
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns the first row with this id, or null; the value getters below turn the resulting
   * exception into a logged default.
   */
  private FormItem findItem(int itemId) {
    for (int i = 0; i < this.items.size(); ++i) {
      if (((FormItem) this.items.elementAt(i)).itemId == itemId) {
        return (FormItem) items.elementAt(i);
      }
    }

    return null;
  }

  public final void setTextFieldText(String text) {
    FormItem item;
    // Replaces row 1012's caption layout with the given text and re-measures the row; with null
    // text only the height is recomputed.
    byte type = (item = this.findItem(1012)).type;
    if (text != null) {
      int width;
      if (2 == type) {
        width = LayoutConstants.width() - (this.getFontHeight() + LayoutConstants.scrollbarWidth) - this.padding * 3;
      } else {
        width = LayoutConstants.width() - LayoutConstants.scrollbarWidth - (this.padding << 1);
      }

      TextLayout textLayout = new TextLayout(-1, fonts, width);
      if (text != null) {
        textLayout.addText(text, (byte)1, (byte)0);
      }

      item.layout = textLayout.getModel();
    }

    item.height = this.measureItem(item);
    this.invalidate();
  }

  private int readGaugeValue() {
    try {
      return this.findItem(67).level;
    } catch (Exception e) {
      Logger.error("getGaugeValue " + e);
      return 0;
    }
  }

  public final int getGaugeLevel() {
    // Turns stored tenths back into the 0..100 scale; a missing gauge yields 0.
    return this.readGaugeValue() * 10;
  }

  public final String getTextFieldValue(int itemId) {
    try {
      return this.findItem(itemId).text;
    } catch (Exception e) {
      Logger.error("getTextFieldValue " + e);
      return null;
    }
  }

  public final int getSelectorValue(int itemId) {
    try {
      return this.findItem(itemId).selectedIndex;
    } catch (Exception e) {
      Logger.error("getSelectorValue " + e);
      return 0;
    }
  }

  public final String getSelectorString(int itemId) {
    try {
      return this.findItem(itemId).options[this.findItem(itemId).selectedIndex];
    } catch (Exception e) {
      Logger.error("getSelectorString " + e);
      return null;
    }
  }

  public final boolean getChoiceItemValue(int itemId) {
    try {
      return this.findItem(itemId).checked;
    } catch (Exception e) {
      Logger.error("getChoiceItemValue " + e);
      return false;
    }
  }

  private int getFontHeight() {
    return this.fonts[0].getHeight();
  }

  private int measureItem(FormItem item) {
    // The layout's first entry is taken as the caption height, the same amount paintItem advances
    // past.
    int height = item.layout == null ? 0 : (int)item.layout.layout[0];
    // Body by type: spacing for labels, checkboxes and buttons; one label-font line plus spacing
    // for the value box of inputs and selectors; three font lines for gauge bars; image height
    // plus 2 for images. Example: a 20-pixel caption on an input with a 12-pixel font gives
    // 20+12+3+2 = 37.
    switch (item.type) {
      case 0:
      case 2:
      case 6: {
        height += this.spacing;
        break;
      }
      case 1:
      case 3: {
        height += this.labelFont.getHeight() + this.spacing;
        break;
      }
      case 4: {
        height += Math.max(0, 3 * this.getFontHeight());
        break;
      }
      case 5: {
        height += item.image.getHeight() + 2;
      }
    }

    if (item.type != 0 && 5 != item.type) {
      height = Math.max(height, 0);
    }

    return height + 2;
  }

  public final void addItem(FormItem item) {
    item.height = this.measureItem(item);
    this.items.addElement(item);
    this.invalidate();
  }

  protected final int getItemCount() {
    return this.items.size();
  }

  protected final int getItemHeight(int itemIndex) {
    return ((FormItem) items.elementAt(itemIndex)).height;
  }

  protected final boolean isSelectable(int itemIndex) {
    if (itemIndex >= 0 && items.size() > itemIndex) {
      if (((FormItem) items.elementAt(itemIndex)).type == 0) {
        return false;
      }

      return true;
    }

    return false;
  }

  /**
   * Same range and label checks as isSelectable, then also defers to the base view's isSelectable.
   */
  protected final boolean hasItem(int itemIndex) {
    if (itemIndex >= 0 && items.size() > itemIndex) {
      if (((FormItem) items.elementAt(itemIndex)).type == 0) {
        return false;
      }

      return super.isSelectable(itemIndex);
    }

    return false;
  }

  protected final void onSelect() {
    FormItem item;
    if ((item = (FormItem) items.elementAt(this.cursor)).blocked) {
      return;
    }

    switch (item.type) {
      case 1: {
        // Seeds the text box with the caption as plain text, the limit, the constraints and the
        // current value; its result arrives in setEnabled.
        this.textBox = new Option().init(item.layout.plainText(), item.maxLength, item.constraints);
        this.textBox.setListener(this);
        this.textBox.setText(item.text);
        this.textBox.show();
        return;
      }

      case 2: {
        // Checkboxes toggle, then fall through so the change is reported the same way as a button
        // press.
        item.checked = !item.checked;
      }

      case 6: {
        this.notifyItemChanged(item);
        return;
      }

      case 3: {
        this.choiceModel = new ChoiceModel();

        for (int i = 0; i < item.options.length; ++i) {
          // Each option's value is its index, so writeSection can store the chosen value directly
          // as selectedIndex.
          this.choiceModel.addEntry(item.options[i], null, i);
        }

        this.choiceModel.setCursor(item.selectedIndex);
        this.choiceModel.listener = this;
        (new ChoiceScreen(this.choiceModel)).show();
      }

      default: {
      }
    }
  }

  public final void setEnabled(Option textBox, boolean accepted) {
    // Stores only an accepted result from the text box this form opened, into the row under the
    // cursor, then reloads.
    if (this.textBox == textBox && accepted) {
      FormItem item = (FormItem) items.elementAt(this.cursor);
      item.text = this.textBox.getText();
      this.textBox = null;
      this.notifyItemChanged(item);
      this.reload();
    }

  }

  public final void writeSection(LayoutConstants choiceListScreen, ChoiceModel choiceModel, int selectedValue) {
    FormItem item = (FormItem) items.elementAt(this.cursor);
    // The chosen value is the option index set up in onSelect.
    item.selectedIndex = selectedValue;
    this.notifyItemChanged(item);
    choiceListScreen.close();
  }

  protected final void paintItem(Canvas graphics, int itemIndex, int y, int width, int height, int from, int to) {
    FormItem item = (FormItem) items.elementAt(itemIndex);
    // Takes off the spacing measureItem added, so drawing stays inside the row.
    height -= this.spacing;
    int offsetY = 0;
    int offsetX = 2;
    offsetX += this.padding;
    width -= this.padding << 1;
    if (2 == item.type) {
      int boxSize = this.getFontHeight();
      boolean checked = item.checked;
      int boxY = y;
      int boxX = offsetX;
      // Box size is the font height less 4, rounded down to even by the mask: a 15-pixel font
      // gives 11 & -2 = 10.
      int markSize = this.getFontHeight() - 4 & -2;
      boxX += 2;
      boxY += 2;
      graphics.setColor((byte)48);
      graphics.fillRect(boxX + 1, boxY + 1, markSize - 2, markSize - 2);
      graphics.setColor((byte)47);
      graphics.drawRect(boxX, boxY, markSize, markSize);
      if (checked) {
        graphics.setColor((byte)47);
        boxX += 3;
        boxY += 3;
        markSize -= 5;
        // The check is the box inset by 3 pixels, with its size reduced by 5.
        graphics.fillRect(boxX, boxY, markSize, markSize);
      }

      // Text starts after the box column, matching the width createItem reserved.
      offsetX += boxSize + this.padding;
    }

    if (4 == item.type) {
      // Eleven bars from x = 0, each as tall as its share of the height left after one
      // selected-font line, at least 1 pixel: with 22 pixels, bar 5 is 10 tall.
      int barWidth = width / 11;
      graphics.setColor((byte)46);
      int maxBarHeight = height - this.selectedFont.getHeight();

      for (int bar = 0; bar < 11; ++bar) {
        int barHeight = Math.max(1, bar * maxBarHeight / 11);
        graphics.fillRect(bar * barWidth, (y + height) - barHeight - 1, barWidth, barHeight);
      }

      graphics.setColor((byte)45);

      // Bars 0 through level are redrawn in color 45 over the base, so even level 0 marks the
      // first bar.
      for (int bar = 0; bar < item.level + 1; ++bar) {
        int barHeight = Math.max(1, bar * maxBarHeight / 11);
        graphics.fillRect(bar * barWidth, (y + height) - barHeight - 1, barWidth, barHeight);
      }
    }

    if (item.layout != null) {
      item.layout.paint(this.fonts, graphics, offsetX, y, 0, height);
      // Later parts of the row start below the caption.
      offsetY += (int)item.layout.layout[0];
    } 

    if (1 == item.type || 3 == item.type) {
      // The value box runs from below the caption to 3 pixels above the reduced row bottom.
      height -= 3;
      int boxHeight = height - offsetY;
      graphics.setColor((byte)48);
      graphics.fillRect(offsetX + 1, y + offsetY, width - 1, boxHeight);
      graphics.setColor((byte)47);
      graphics.drawRect(offsetX, y + offsetY, width, boxHeight);
      String showText = 3 == item.type ? item.options[item.selectedIndex] : item.text;
      offsetX += this.padding;
      width -= this.padding << 1;
      if (!StringUtils.isEmpty(showText)) {
        // Constraints of 65536 show a fixed six asterisks, hiding both the value and its length.
        if (65536 == item.constraints) {
          showText = "******";
        }

        graphics.setColor(item.blocked ? (byte)46 : (byte)45);
        graphics.setFont(this.labelFont);
        int draw_width = width;

        if (3 == item.type) {
          // Selector text stops short of the arrow area at the box's right end.
          draw_width -= this.getFontHeight() + this.padding;
        }

        graphics.drawStringInBox(showText, offsetX, y + offsetY, draw_width, this.labelFont.getHeight());
      }

      if (3 == item.type) {
        // Drop-down arrow drawn as shrinking horizontal lines
        graphics.setColor((byte)46);
        int arrowX = offsetX + width - this.getFontHeight();
        int boxTop = y + offsetY;
        graphics.setColor((byte)47);
        // The length is forced odd: a 15-pixel font gives 11|1 = 11, so lines of 11, 9 down to 1
        // pixels make six rows, matching arrowHeight (11+1)/2 = 6.
        int lineLength = this.getFontHeight() - 4 | 1;
        int arrowHeight = (lineLength + 1) / 2;
        int lineY = boxTop + (boxHeight / 2 - arrowHeight / 3);
        arrowX += 2;

        while (lineLength > 0) {
          graphics.drawLine(arrowX, lineY, arrowX + lineLength, lineY);
          lineLength -= 2;
          arrowX++;
          lineY++;
        }

      }
    } 

    if (5 == item.type) {
      // Drawn below any caption at the content width and the image's own height.
      graphics.drawImage(item.image, offsetX, y + offsetY, width, item.image.getHeight());
    }
  }
}
