package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FormScreen extends c implements i {
  private Vector items = new Vector();
  private int padding = 3;
  private int spacing = 3;
  private Font labelFont;
  private Font[] fonts;
  private Font selectedFont;
  private i listener;
  private i changeListener;
  private bz textBox;
  private ChoiceModel choiceModel;

  public FormScreen(String title, String menuLabel, String helpText, i listener) {
    super(cr.a_4(title));
    this.listener = listener;
    fonts = cf.b_2;
    selectedFont = fonts[1];
    labelFont = fonts[0];
    a_7 = 1;
    a(menuLabel, menuLabel, helpText, true);
  }

  public final void setChangeListener(i listener) {
    changeListener = listener;
  }

  protected final void a(int keyCode, int phoneKey, int commandId) {
    if (3 != commandId) {
      FormItem item = (FormItem) items.elementAt(this.b_2);
      boolean consumed;
      if (item.blocked) {
        consumed = false;
      } else if (4 == item.type) {
        consumed = adjustGauge(item, phoneKey);
      } else if (3 == item.type) {
        consumed = cycleSelector(item, phoneKey);
      } else {
        consumed = false;
      }
      if (consumed) {
        return;
      }
    }
    if (1 == commandId) {
      switch (keyCode) {
        case 1048576: {
          if (listener == null) {
            s();
            return;
          }
          listener.a(this, true);
          return;
        }
        case 1048577:
        case 1048578:
        case 1048579: {
          if (listener == null) {
            s();
            return;
          }
          listener.a(this, false);
          return;
        }
        default:
          break;
      }
    }
    super.a(keyCode, phoneKey, commandId);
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

    item.level = Math.max(0, Math.min(level, 10));
    this.notifyItemChanged(item);
    return true;
  }

  // Left/right cycle through the selector options
  private boolean cycleSelector(FormItem item, int phoneKey) {
    if (this.isLeftKey(phoneKey)) {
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
      changeListener.b(item.itemId);
    }

    this.m();
  }

  public final void release() {
    clearItems();
    listener = null;
    changeListener = null;
  }

  public static void onInit() {
  }

  public final FormItem createItem(int itemId, byte type, String header, String text) {
    FormItem item;
    (item = new FormItem((byte)0)).itemId = itemId;
    item.type = type;
    if (header != null || text != null) {
      int width = cg.a_7() - cc.d - (this.padding << 1);
      if (2 == type) {
        width -= this.getFontHeight() + this.padding;
      }

      g textLayout = new g(-1, fonts, width);
      if (header != null) {
        textLayout.a(header, (byte)1, (byte)1);
        textLayout.c();
      }

      if (text != null) {
        textLayout.a(text, (byte)1, (byte)0);
      }

      item.layout = textLayout.a_2();
    }

    return item;
  }

  public final void clearItems() {
    c(0);
    items.removeAllElements();
  }

  public final void appendSelector(int id, String name, String options, int defaultIndex) {
    FormItem item;
    (item = this.createItem(id, (byte)3, null, cr.a_4(name == null ? " " : name))).options = as.a(options, '|');

    for (int i = 0; i < item.options.length; ++i) {
      item.options[i] = cr.a_4(item.options[i]);
    }

    item.selectedIndex = defaultIndex % item.options.length;
    this.addItem(item);
  }

  public final void appendGauge(String name, int defaultLevel) {
    FormItem item;
    (item = this.createItem(67, (byte)4, null, cr.a_4(name == null ? " " : name))).level = defaultLevel / 10;
    this.addItem(item);
  }

  public final void appendChoice(int id, String name, boolean checked) {
    FormItem item;
    (item = this.createItem(id, (byte)2, null, cr.a_4(name == null ? " " : name))).checked = checked;
    this.addItem(item);
  }

  public final void appendLabel(String text) {
    this.addItem(this.createItem(-1, (byte)0, cr.a_4(text), null));
  }

  public final void appendLabelValue(String name, String value) {
    this.addItem(this.createItem(-1, (byte)0, cr.a_4(name), value));
  }

  public final void appendText(String text) {
    this.appendLabelValue(null, text);
  }

  public final void appendButton(String name) {
    this.addItem(this.createItem(2, (byte)6, null, name));
  }

  public final void appendTextField(String name, String defaultValue) {
    this.appendTextInput(1012, name, defaultValue, 64, 0);
  }

  public final void appendTextInput(int id, String name, String defaultValue, int maxLength, int constraints) {
    FormItem item = this.createItem(id, (byte)1, null, cr.a_4(name == null ? " " : name));
    String value;
    item.text = (value = ar.e(defaultValue)).length() > maxLength ? value.substring(0, maxLength) : value;
    item.constraints = constraints;
    item.maxLength = maxLength;
    if (131072 == constraints) {
      item.blocked = true;
    }

    this.addItem(item);
  }

  public final void appendImage(Image image) {
    FormItem item;
    (item = this.createItem(-1, (byte)5, null, null)).image = image;
    this.addItem(item);
  }

  public final void removeCommandItem() {
    try {
      for (int i = 0; i < this.items.size(); ++i) {
        if (((FormItem) this.items.elementAt(i)).itemId == 1) {
          this.items.removeElementAt(i);
          this.m();
          return;
        }
      }
    } catch (Exception e) {
    }
  }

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
    byte type = (item = this.findItem(1012)).type;
    if (text != null) {
      int width;
      if (2 == type) {
        width = cg.a_7() - (this.getFontHeight() + cc.d);
      } else {
        width = cg.a_7() - cc.d;
      }

      g textLayout = new g(-1, fonts, width);
      if (text != null) {
        textLayout.a(text, (byte)1, (byte)0);
      }

      item.layout = textLayout.a_2();
    }

    item.height = this.measureItem(item);
    this.m();
  }

  private int readGaugeValue() {
    try {
      return this.findItem(67).level;
    } catch (Exception e) {
      bl.a("getGaugeValue", e);
      return 0;
    }
  }

  public final int getGaugeLevel() {
    return this.readGaugeValue() * 10;
  }

  public final String getTextFieldValue(int itemId) {
    try {
      return this.findItem(itemId).text;
    } catch (Exception e) {
      bl.a("getTextFieldValue", e);
      return null;
    }
  }

  public final int getSelectorValue(int itemId) {
    try {
      return this.findItem(itemId).selectedIndex;
    } catch (Exception e) {
      bl.a("getSelectorValue", e);
      return 0;
    }
  }

  public final String getSelectorString(int itemId) {
    try {
      return this.findItem(itemId).options[this.findItem(itemId).selectedIndex];
    } catch (Exception e) {
      bl.a("getSelectorString", e);
      return null;
    }
  }

  public final boolean getChoiceItemValue(int itemId) {
    try {
      return this.findItem(itemId).checked;
    } catch (Exception e) {
      bl.a("getChoiceItemValue", e);
      return false;
    }
  }

  private int getFontHeight() {
    return this.fonts[0].getHeight();
  }

  private int measureItem(FormItem item) {
    int height = item.layout == null ? 0 : (int)item.layout.a_3[0];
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
    this.m();
  }

  protected final int a_4() {
    return this.items.size();
  }

  protected final int a_11(int itemIndex) {
    return ((FormItem) items.elementAt(itemIndex)).height;
  }

  protected final boolean b_4(int itemIndex) {
    if (itemIndex >= 0 && items.size() > itemIndex) {
      if (((FormItem) items.elementAt(itemIndex)).type == 0) {
        return false;
      }

      return true;
    }

    return false;
  }

  protected final boolean a_9(int itemIndex) {
    if (itemIndex >= 0 && items.size() > itemIndex) {
      if (((FormItem) items.elementAt(itemIndex)).type == 0) {
        return false;
      }

      return super.a_9(itemIndex);
    }

    return false;
  }

  protected final void c_4() {
    FormItem item;
    if ((item = (FormItem) items.elementAt(this.b_2)).blocked) {
      return;
    }

    switch (item.type) {
      case 1: {
        this.textBox = new bz(item.layout.a_3(), item.maxLength, item.constraints);
        this.textBox.a((i) this);
        this.textBox.e(item.text);
        this.textBox.r();
        return;
      }

      case 2: {
        item.checked = !item.checked;
      }

      case 6: {
        this.notifyItemChanged(item);
        return;
      }

      case 3: {
        this.choiceModel = new ChoiceModel();

        for (int i = 0; i < item.options.length; ++i) {
          this.choiceModel.addEntry(item.options[i], null, i);
        }

        this.choiceModel.setSelectedIndex(item.selectedIndex);
        this.choiceModel.listener = this;
        (new ChoiceListScreen(this.choiceModel)).r();
      }

      default: {
      }
    }
  }

  public final void a(bz textBox, boolean accepted) {
    if (this.textBox == textBox && accepted) {
      FormItem item;
      (item = (FormItem) items.elementAt(this.b_2)).text = this.textBox.d_2();
      this.textBox = null;
      this.notifyItemChanged(item);
      this.p();
    }

  }

  public final void a(ChoiceListScreen choiceListScreen, ChoiceModel choiceModel, int selectedValue) {
    FormItem item;
    (item = (FormItem) items.elementAt(this.b_2)).selectedIndex = selectedValue;
    this.notifyItemChanged(item);
    choiceListScreen.s();
  }

  protected final void a(cf graphics, int itemIndex, int y, int width, int height, int isSelected, int isEnabled) {
    FormItem item;
    item = (FormItem) items.elementAt(itemIndex);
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
      int markSize = this.getFontHeight() - 4 & -2;
      boxX += 2;
      boxY += 2;
      graphics.a((byte)48);
      graphics.a(boxX + 1, boxY + 1, markSize - 2, markSize - 2);
      graphics.a((byte)47);
      graphics.d(boxX, boxY, markSize, markSize);
      if (checked) {
        graphics.a((byte)47);
        boxX += 3;
        boxY += 3;
        markSize -= 5;
        graphics.a(boxX, boxY, markSize, markSize);
      }

      offsetX += boxSize + this.padding;
    }

    if (4 == item.type) {
      int barWidth = width / 11;
      graphics.a((byte)46);
      int maxBarHeight = height - this.selectedFont.getHeight();

      for (int bar = 0; bar < 11; ++bar) {
        int barHeight = Math.max(1, bar * maxBarHeight / 11);
        graphics.a(bar * barWidth, (y + height) - barHeight - 1, barWidth, barHeight);
      }

      graphics.a((byte)45);

      for (int bar = 0; bar < item.level + 1; ++bar) {
        int barHeight = Math.max(1, bar * maxBarHeight / 11);
        graphics.a(bar * barWidth, (y + height) - barHeight - 1, barWidth, barHeight);
      }
    }

    if (item.layout != null) {
      item.layout.a(this.fonts, graphics, offsetX, y, 0, height);
      offsetY += (int)item.layout.a_3[0];
    } 

    if (1 == item.type || 3 == item.type) {
      height -= 3;
      int boxHeight = height - offsetY;
      graphics.a((byte)48);
      graphics.a(offsetX + 1, y + offsetY, width - 1, boxHeight);
      graphics.a((byte)47);
      graphics.d(offsetX, y + offsetY, width, boxHeight);
      String showText = 3 == item.type ? item.options[item.selectedIndex] : item.text;
      offsetX += this.padding;
      width -= this.padding << 1;
      if (!ar.a_7(showText)) {
        if (65536 == item.constraints) {
          showText = "******";
        }

        graphics.a(item.blocked ? (byte)46 : (byte)45);
        graphics.a(this.labelFont);
        int draw_width = width;

        if (3 == item.type) {
          draw_width -= this.getFontHeight() - this.padding;
        }

        graphics.a(showText, offsetX, y + offsetY, draw_width, this.labelFont.getHeight());
      }

      if (3 == item.type) {
        // Drop-down arrow drawn as shrinking horizontal lines
        graphics.a((byte)46);
        int arrowX = offsetX + width - this.getFontHeight();
        int boxTop = y + offsetY;
        graphics.a((byte)47);
        int lineLength = this.getFontHeight() - 4 | 1;
        int arrowHeight = (lineLength + 1) / 2;
        int lineY = boxTop + (boxHeight / 2 - arrowHeight / 3);
        arrowX += 2;

        while (lineLength > 0) {
          graphics.b(arrowX, lineY, arrowX + lineLength, lineY);
          lineLength -= 2;
          arrowX++;
          lineY++;
        }

      }
    } 

    if (5 == item.type) {
      graphics.a(item.image, offsetX, y + offsetY, width, item.image.getHeight());
    }
  }
}
