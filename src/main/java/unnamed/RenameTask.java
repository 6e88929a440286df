package unnamed;

import java.util.Vector;

public final class RenameTask implements EventSink {
  /**
   * The order must match the options of field 1007 (line 88), because the chosen option index
   * picks the entry here; index 0, "-", stands for no range.
   */
  private static final String[] ageRanges = StringUtils2.split("-|13-17|18-22|23-29|30-39|40-49|50-59|60-", '|');

  /** If true, the current item is shown on the next commit */
  private boolean pendingRefresh;
  /** The contact book to operate over */
  private ContactStore book;
  /** The current mode */
  private byte mode;

  /** The view representing the current item */
  private TextScreen view;
  /** The list of menu commands for the view */
  private ChoiceModel commandList = new ChoiceModel();
  /** The edit form */
  private MenuForm dialog;

  /** The current index */
  private int index;
  /** True if the contact book is a phone book */
  private boolean isSpecialBook;
  /** The list of items to process */
  private Vector items = new Vector();
  /** The values read from the form */
  private String[] values = new String[10];

  /** An optional suffix to apply to the address */
  private String suffix;
  /** The group for the contact, or null if the user has to pick one */
  private ContactGroup selectedItem;
  /** The contact built from the current item */
  private Contact selectedGroup;
  /** The menu used to select a group */
  private ChoiceModel menu;

  /** Constructs a new task over the given book */
  public RenameTask(ContactStore book) {
    suffix = null;
    pendingRefresh = false;
    this.book = book;
    isSpecialBook = book instanceof PhoneBook;
  }

  /** Initializes the screen for the specified mode */
  public final void setMode(byte mode) {
    this.mode = mode;

    // Create the base view
    view = new TextScreen(null);
    view.setListener(this);

    // Mode 2 skips the form and shows the list directly
    if (2 != mode) {
      // The form title depends on the mode; mode 2 never gets a form, so dialog stays null there.
      dialog = new MenuForm((1 == mode) ? "c" : "J2", "Z1", "v", this);

      if (0 == mode) {
        // Field 1009 exists only in mode 0, the only mode that reads it in onLoad.
        dialog.addCheckbox(1009, "12", false);
      }

      // The address field depends on the book type
      if (book instanceof EmailBook) {
        dialog.addField(1000, "e-mail", "", 64, 1);
      }
      if (book instanceof PhoneBook) {
        dialog.addField(1000, "M3", "", 10, 2);
      }
      if (book instanceof IrcConnection) {
        dialog.addField(1000, "jid", "", 64, 0);
      }

      // Mode 1 asks only for the address; the other fields are read back only in mode 0.
      if (1 != mode) {
        dialog.addField(1001, "V1", "", 64, 0);
        dialog.addField(1002, "C0", "", 64, 0);
        dialog.addField(1003, "i1", "", 64, 0);
        dialog.addField(1005, "E", "", 64, 0);
        // The chosen option index is stored as value 7, and ContactItem maps gender code 1 and 2
        // to the same labels "y0" and "w1".
        dialog.addChoice(1008, "O0", "z0|y0|w1", 0);

        // Additional fields for phone books
        if (isSpecialBook) {
          // Values 4 and 6 are read from these fields only when the book is a phone book.
          dialog.addField(1004, "m0", "", 64, 1);
          dialog.addField(1006, "f1", "", 64, 0);
        }
        dialog.addChoice(1007, "h", "-|13-17|18-22|23-29|30-39|40-49|50-59|60-", 0);
        dialog.refresh();
      }

      dialog.show();
    } else {
      showList();
    }
  }

  /** Clears the item list and waits for new items */
  private void showList() {
    items.removeAllElements();
    // The first item is shown by the next close rather than at once.
    pendingRefresh = true;

    view.clear();
    view.setTitle(Language.translate("J2"));
    view.setLeftText(Language.translate("X3"));
    view.endUpdate();

    // Set up the menu
    commandList.clear();
    commandList.addEntry("v", null, 5);
    commandList.listener = this;
    view.showMenu(commandList, 5, 0);
    view.show();

    // Registers for incoming items, which arrive through addItem.
    book.addListener(this);
  }

  /** Sets the group for the contact */
  public final void setSelectedItem(ContactGroup selectedItem) {
    this.selectedItem = selectedItem;
  }

  /** Adds a new item to the list */
  public final void onResult(ContactItem item) {
    items.addElement(item);
  }

  /** Returns the specified item */
  private ContactItem getItem(int index) {
    return (ContactItem)items.elementAt(index);
  }

  /** Sets a suffix to append to the address */
  public final void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  /** Returns the specified value */
  public final String field(int index) {
    return values[index];
  }

  /** Adjusts and sets the specified value */
  public final void setValue(int index, String value) {
    // All empty values are null
    if (StringUtils.isEmpty(value)) {
      // Keeps absent values as null, so later code tests only for null.
      value = null;
    }

    // Apply the suffix to the address
    if ((0 == index) && (null != value)) {
      // An address that already ends with the suffix is left as is. Otherwise each '@' becomes '%'
      // so that only the added '@' remains, e.g. "a@b" with suffix "gw" becomes "a%b@gw".
      if ((null != suffix) && !value.endsWith(suffix)) {
        value = value.replace('@', '%') + '@' + suffix;
      }
      value = JidUtils.normalize(value);
    }

    // index must lie in 0..9, the size of values.
    values[index] = value;
  }

  /** Returns the managed values array */
  public final String[] getValues() {
    return values;
  }

  /** Shows the current item if a refresh is pending */
  public final void close() {
    if (pendingRefresh) {
      showStatus();
    }
    // Cleared even when nothing was shown, so one pending refresh shows the item at most once.
    pendingRefresh = false;
  }

  /** Shows the current item and provides commands */
  private void showStatus() {
    int lastIndex = Math.min(index, items.size());
    int size = items.size();

    if (size > 0) {
      // Show the position in the list
      view.setTitle(
        new StringBuffer().append(Language.translate("F2")).append(" ").
          append(lastIndex + 1).append("/").append(size).toString());

      // Update the current item
      ContactItem item = getItem(lastIndex);

      item.view = view;
      item.showProfile();
    } else {
      // No item
      view.clear();
      view.setTitle(new StringBuffer().append(Language.translate("F2")).append(" 0/0").toString());
      view.setLeftText(Language.translate("X1"));
      view.endUpdate();
    }

    // Set up the menu
    commandList.clear();
    if (size > 0) {
      commandList.addEntry("d", null, 0);
      commandList.addEntry("N2", null, 3);
      commandList.addEntry("41", null, 4);
    }
    // Previous and next are offered only when there is somewhere else to go.
    if (1 < size) {
      commandList.addEntry("l2", null, 1);
      commandList.addEntry("U1", null, 2);
    }
    commandList.addEntry("v", null, 5);
    commandList.listener = this;
    view.showMenu(commandList, 5, 0);
    view.show();
  }

  /** Moves to the next or previous item */
  private void move(boolean forward) {
    int size;

    if ((size = items.size()) > 0) {
      // Adding size - 1 steps back one place without going negative. With size 4, index 0 goes
      // back to 3 and index 3 goes forward to 0.
      index = (((forward) ? 1 : (size - 1)) + index) % size;
    }
    showStatus();
  }

  /** Processes the given command */
  public final boolean handleCommand(int command) {
    // Returns false for other keys so the caller can handle them.
    switch (command) {
      // Go to the next item
      case 1048585:
        move(true);
        return true;

      // Go to the previous item
      case 1048586:
        move(false);
        return true;

      default:
        return false;
    }
  }

  /** Reads the form values when the form is accepted */
  public final void applyState(BaseListView loadedDialog, boolean load) {
    // load is false when the form was cancelled.
    if (load) {
      index = 0;
      // The address is read in every form mode; values 1 to 9 are read only in mode 0.
      setValue(0, dialog.getString(1000));
      if (0 == mode) {
        setValue(1, dialog.getString(1001));
        setValue(2, dialog.getString(1002));
        setValue(3, dialog.getString(1003));
        setValue(5, dialog.getString(1005));
        setValue(7, Integer.toString(dialog.getInt(1008)));
        setValue(8, dialog.isChecked(1009) ? "1" : "0");
        // The option index selects the text of the age range; option 0 stores "-".
        setValue(9, ageRanges[dialog.getInt(1007)]);

        // Copy additional fields for phone books
        if (isSpecialBook) {
          setValue(4, dialog.getString(1004));
          setValue(6, dialog.getString(1006));
        }
      }
      showList();
    } else {
      Application.goBack();
    }
  }

  /** Assigns the selected group to a hidden contact and redraws the screen */
  private void finishSelection() {
    // Only hidden contacts take the chosen group.
    if (selectedGroup.isHidden()) {
      selectedGroup.setGroup(selectedItem);
      book.updateContact(selectedGroup);
    }
    Application.getScreen().invalidate();
  }

  /** Processes the given command */
  public final void writeSection(LayoutConstants menuView, ChoiceModel source, int command) {
    // A group was picked from the group menu
    if (menu == source) {
      // Group menu items carry the group index as their command, so it maps straight back to the
      // group.
      selectedItem = book.getGroup(command);
      finishSelection();
      return;
    }
    switch (command) {
      case 0:
        ContactItem item = getItem(index);
        Contact contact  = book.findContact(item.group);

        // Create and add the contact if the book doesn't have it yet
        if (null == contact) {
          book.addContact(contact = book.createContact(item.group));
          contact.open();
        }
        contact.updateName(item);
        if (contact.isHidden()) {
          contact.setFlag((byte) 2, item.hasNickname);
        }
        selectedGroup = contact;

        // With no preset group, only groups with flag 4 count. With none, an alert is shown and
        // nothing is finished. With one, it is taken at once. With several, a menu is shown, and
        // line 283 completes the choice later.
        if (null == selectedItem) {
          Vector groups        = book.groups;
          int lastGroupIndex   = -1;

          if (0 != groups.size()) {
            menu = new ChoiceModel();
            for (int i = 0; i < groups.size(); i++) {
              ContactGroup group;

              if ((group = (ContactGroup)groups.elementAt(i)).hasFlag((byte) 4)) {
                // Ends as the index of the last matching group, used only when exactly one
                // matched.
                lastGroupIndex = group.index;
                menu.addEntry(group.title, null, group.index);
              }
            }
          }

          // Report when no group fits, take the only one or let the user pick
          if ((null == menu) || (0 == menu.entries.size())) {
            new BrowserException(161, 0, (byte) 0).show(null);
            return;
          } else if (1 == menu.entries.size()) {
            selectedItem = book.getGroup(lastGroupIndex);
          } else {
            menu.listener = this;
            (new ChoiceScreen(menu)).show();
            return;
          }
        }
        finishSelection();
        break;

      // Previous or next item
      case 1:
      case 2:
        // Command 2 moves forward, command 1 backward.
        move(2 == command);
        break;

      case 3:
        contact = book.createContact((item = getItem(index)).group);
        book.removeContact(contact);
        contact.updateName(item);
        contact.getListItem().setName(null);
        break;

      case 4:
        (contact = book.createContact((item = getItem(index)).group)).updateName(item);
        contact.close();
        break;

      // Go back to the form or the previous view
      case 5:
        // Mode 2 has no form to return to.
        if (2 == mode) {
          view.close();
        } else {
          dialog.show();
        }
        break;
    }
  }

  public final byte getMode() {
    return mode;
  }

  /** Shows the form again for a new search. */
  public final void reset() {
    setMode(mode);
  }

  /** Left and right on the result screen step to the previous or next item. */
  public final void setIndex(int step) {
    handleCommand(step > 0 ? 1048585 : 1048586);
  }
}
