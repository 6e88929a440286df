package unnamed;

import javax.microedition.lcdui.Font;

public final class ChoiceListScreen extends cc {
  private static final int KEY_SCROLL_RIGHT = 1048588;
  private static final int KEY_SCROLL_LEFT = 1048587;
  private static final int KEY_DPAD_CANCEL = 1048586;
  private static final int KEY_DPAD_OK = 1048585;
  private static final int KEY_ONE = 49;
  private static final int KEY_SEVEN = 55;
  private static final int KEY_NINE = 57;
  private static final int KEY_THREE = 51;
  private ChoiceModel model;
  private int topIndex;
  private int selected;
  private int scrollTick;
  private int idleTicks;
  private int originX;
  private int originY;
  private int boxWidth;
  private int viewHeight;
  private int rowHeight;
  private int columnWidth;
  private int markWidth;

  private int visibleRowCount() {
    return Math.min(this.viewHeight / this.rowHeight, model.entries.size());
  }

  public ChoiceListScreen(ChoiceModel model) {
    this.model = model;
    this.a("P2", "P2", "v", false);
  }

  @Override
  protected final void f_() {
    this.selected = this.model.selectedIndex;
    this.scrollTick = 0;
    this.idleTicks = 0;
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(value, max));
  }

  @Override
  protected final void a__2() {
    this.scrollTick = 0;
    this.idleTicks = 0;
    Font font = cf.a_4;
    this.rowHeight = font.getHeight();
    int maxLabelWidth = 0;
    this.markWidth = 0;
    int count = this.model.entries.size();

    for (int index = 0; index < count; ++index) {
      ChoiceEntry entry = this.model.getEntry(index);
      if (null != entry.label) {
        d icon;
        if (null != (icon = entry.style)) {
          this.rowHeight = Math.max(this.rowHeight, icon.b);
          this.markWidth = Math.max(this.markWidth, icon.a_2);
        }

        maxLabelWidth = Math.max(maxLabelWidth, font.stringWidth(entry.label));
      }
    }

    int contentWidth = Math.max((cg.a_7() << 1) / 5, maxLabelWidth);
    this.rowHeight = Math.max(this.rowHeight + 1, 0);
    if (this.markWidth > 0) {
      this.markWidth = Math.max(this.markWidth, this.rowHeight);
    }

    this.columnWidth = clamp(contentWidth + this.markWidth + 2 + 4, cc.e_2, cg.a_7() - (6 + cc.d + 4));
    int screenHeight = j();
    int screenWidth = cg.a_7();
    this.viewHeight = Math.min(screenHeight - 10, this.rowHeight * this.model.entries.size());
    this.boxWidth = clamp(model.entries.size() > this.visibleRowCount() ? this.columnWidth + cc.d : this.columnWidth, screenWidth / 3, screenWidth - 4 - 10);
    this.originX = (screenWidth - this.boxWidth) / 2;
    this.originY = (screenHeight - this.viewHeight) / 3;
    this.selectIndex(this.selected);
  }

  public final void relayout() {
    this.a__2();
    this.m();
  }

  public final void setModel(ChoiceModel model) {
    this.model = model;
  }

  public final int getSelectedValue() {
    return model.getValueAt(this.selected);
  }

  @Override
  protected final void a(cf graphics) {
    int entryCount = model.entries.size();
    int rowCount = this.visibleRowCount();
    boolean scrollable = entryCount > rowCount;
    int listWidth = this.boxWidth;
    int listHeight = this.rowHeight * rowCount + 1;
    int selectedIndex = this.selected;
    int top = this.originY;
    int left = this.originX;
    b(graphics);
    graphics.a_5();
    graphics.a(left, top, listWidth, listHeight, (byte)29);
    graphics.b(left, top, listWidth, listHeight, (byte)30);
    graphics.e(left, top, listWidth + 1, listHeight + 1);
    if (scrollable) {
      graphics.a(left + this.columnWidth, top, cc.d + 1, listHeight, this.topIndex, rowCount, entryCount, (byte)29, (byte)30);
    }

    Font font = cf.a_4;
    int textWidth = this.columnWidth - (this.markWidth + 2 + 4);
    int iconX = left + 2 + this.markWidth / 2;
    int iconY = top + 1 + (this.rowHeight - 1) / 2;
    int textX = left + 2 + this.markWidth + 2;
    int textY = top + 1 + (this.rowHeight - 1) / 2 - font.getHeight() / 2;
    int rowY = top;
    graphics.a(font);

    for (int index = this.topIndex; rowCount > 0; --rowCount) {
      graphics.e(left, rowY, this.columnWidth + 1, this.rowHeight + 1);
      if (selectedIndex == index) {
        graphics.a((byte)32);
        int highlight = cf.a_2((byte)32);
        graphics.a(highlight, cf.a(highlight, -32), left, rowY, this.columnWidth - 1, this.rowHeight);
        graphics.a((byte)33);
        graphics.c(left, rowY, this.columnWidth - 1, this.rowHeight);
      }

      ChoiceEntry entry;
      graphics.b((entry = this.model.getEntry(index)).style, iconX, iconY);
      graphics.e(textX, rowY + 1 - 1, textWidth, this.rowHeight - 1 + 2);
      if (null == entry.label) {
        // Separator line
        int lineY = rowY + this.rowHeight / 2;
        graphics.a((byte)30);
        graphics.b(left + 2, lineY, left + this.columnWidth - 4, lineY);
        graphics.b(left + 3, lineY + 1, left + this.columnWidth - 3, lineY + 1);
      } else {
        if (selectedIndex == index) {
          graphics.a((byte)34);
          graphics.a(entry.label, textX - this.scrollTick, textY, 20);
        } else {
          graphics.a((byte)31);
          graphics.a(entry.label, textX, textY, 20);
        }
      }

      rowY += this.rowHeight;
      iconY += this.rowHeight;
      textY += this.rowHeight;
      ++index;
    }

  }

  private int clampIndex(int index, int offset) {
    return Math.max(Math.min(index + offset, model.entries.size() - 1), 0);
  }

  private void selectIndex(int index) {
    int newValue = model.getValueAt(this.clampIndex(index, 0));
    if (this.getSelectedValue() != newValue) {
      this.selected = this.model.indexOfValue(newValue);
      this.scrollTick = 0;
      this.idleTicks = 0;
      this.m();
    }

    int entryCount = model.entries.size();
    int rowCount = this.visibleRowCount();
    if (entryCount > rowCount) {
      this.topIndex = Math.min(Math.min(Math.max(this.topIndex, this.clampIndex(this.selected, 2 - rowCount)), this.clampIndex(entryCount, -rowCount)), this.clampIndex(this.selected, -1));
    } else {
      this.topIndex = 0;
    }

    this.m();
  }

  @Override
  protected final void a(int keyCode, int phoneKey, int eventType) {
    if (3 == eventType) {
      return;
    }

    switch (phoneKey) {
      case KEY_SCROLL_LEFT: 
      case KEY_SCROLL_RIGHT: {
        boolean forward = KEY_SCROLL_RIGHT == phoneKey;
        int count = model.entries.size();
        this.selectIndex((this.selected + (forward ? 1 : count - 1)) % count);
        break;
      }
      default: {
        if (1 != eventType) {
          return;
        }

        switch (keyCode) {
          case KEY_ONE: {
            this.selectIndex(0);
            break;
          }
          case KEY_SEVEN:  { // seven is abstracted as "end"
            this.selectIndex(model.entries.size() - 1);
            break;
          }
          case KEY_THREE: 
          case KEY_NINE: {
            int pageSize = this.visibleRowCount();
            if (KEY_THREE == keyCode) {
              pageSize = -pageSize;
            }

            this.selectIndex(this.selected + pageSize);
            break;
          }
          case 1048576: {
            this.activate(this.getSelectedValue());
            return;
          }
          case 1048577:
          case 1048578:
          case 1048579: {
            s();
            return;
          }
          default: {
            switch (phoneKey) {
              case KEY_DPAD_OK:
              case 1048589: {
                this.activate(this.getSelectedValue());
                break;
              }
              case KEY_DPAD_CANCEL: {
                s();
              }
            }
          }
        }
      }
    }
  }

  // Scrolls the selected label horizontally when it is wider than its column
  protected final void g() {
    ++this.idleTicks;
    if (this.scrollTick != 0 || this.idleTicks >= 8) {
      int labelWidth = cf.a_4.stringWidth(model.getEntry(this.selected).label);
      int available = this.columnWidth - (this.markWidth + 2 + 4);
      if (labelWidth > available) {
        if (this.scrollTick + available > labelWidth + 50) {
          if (this.idleTicks < 4) {
            return;
          }

          this.scrollTick = 0;
        } else {
          this.scrollTick += 10;
        }

        this.idleTicks = 0;
        this.m();
      }
    }
  }

  private void activate(int value) {
    this.model.selectEntry(this, value);
  }
}
