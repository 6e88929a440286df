/*
 * Connects one contact and the contact list it is shown in to a menu: buildMenu lets the contact
 * fill a ChoiceModel and registers this handler as its listener, and each chosen entry comes back
 * through writeSection into handleAction. handleAction maps each numeric command code to an action
 * on the contact, its list item or the owner store, and often refreshes the application's contact
 * list afterwards. Codes it does not know are passed to the contact's onCommand, so subclasses can
 * add their own commands.
 */
package unnamed;

import java.util.Vector;

public final class ContactActionHandler implements EventSink {
    /**
     * Both references are set once in the constructor and used by every action.
     */
    private Contact contact;
    private ContactStore owner;

    public ContactActionHandler(ContactStore owner, Contact contact) {
        this.contact = contact;
        this.owner = owner;
    }

    public final void writeSection(LayoutConstants screen, ChoiceModel menu, int code) {
        // Only the chosen code is used; the screen and menu arguments are ignored.
        handleAction(code);
    }

    public final ChoiceModel buildMenu() {
        ChoiceModel menu = new ChoiceModel();
        contact.fillMainMenu(menu);
        // The listener is set after the contact fills the menu, so every entry it added reports
        // back to this handler.
        menu.listener = this;
        return menu;
    }

    public final void handleAction(int code) {
        switch (code) {
            // Sends a wake-up command through the owner and then opens the contact's chat item.
            case 13:
                owner.sendMessage(contact, "/wakeup", true);
                contact.getListItem().open();
                break;
            case 1001:
                contact.getListItem().activate(null);
                break;
            case 1002:
            case 1003:
                // Both codes share one branch, and the flag passed to AlertFactory is true only
                // for 1003.
                contact.getListItem().activate(AlertFactory.create(1003 == code));
                break;
            // The contact list is refreshed after authorizing so that rows reflect the new state.
            case 1004:
                owner.authorize(contact.getUin());
                Application.getInstance().updateContactList();
                break;
            case 1005:
                new ContactActions(contact).showMenu();
                break;
            case 1006:
                new ContactActions(contact).showInfo();
                break;
            case 1007:
                // The visible view is cleared first, then the owner's stored chat, and then the
                // list is redrawn.
                ContactView.of(contact).clear();
                owner.clearChat(contact);
                Application.getInstance().updateContactList();
                break;
            case 1009: {
                // The input is filled with the current name, and the ListTask gets the confirmed
                // result as its listener.
                ListTask task = new ListTask(owner, contact);
                task.input = new Option().init("y2", 64, 0);
                task.input.setText(task.contact.getName());
                task.input.setListener(task);
                task.input.show();
                break;
            }
            case 1012:
                contact.close();
                break;
            case 1015: {
                // menu of the other groups that accept contacts
                ListTask task = new ListTask(owner, contact);
                Vector groups = task.book.groups;
                ContactGroup current = task.contact.getGroup();
                task.groupMenu = new ChoiceModel();
                for (int i = 0; i < groups.size(); ++i) {
                    ContactGroup group = (ContactGroup) groups.elementAt(i);
                    // The current group is skipped, and only groups with flag 4 are listed; each
                    // entry's code is the group's index, so the chosen value reaches the task as a
                    // group index.
                    if (current != group && group.hasFlag((byte) 4)) {
                        task.groupMenu.addEntry(group.title, null, group.index);
                    }
                }
                task.groupMenu.listener = task;
                new ChoiceScreen(task.groupMenu).show();
                break;
            }
            case 1016:
                // Moves the contact to the group selected in the application, or to no group (-1)
                // if none is selected.
                contact.setGroup(Application.getInstance().getSelectedGroup());
                break;
            case 1018: {
                // The contact's UIN is passed as value 0 before the mode is set.
                RenameTask task = new RenameTask(owner);
                task.setValue(0, contact.getUin());
                task.setMode((byte) 2);
                break;
            }
            case 1021:
                // Remove and delete call different owner methods but then both hide the list item
                // and refresh the list.
                owner.removeContact(contact.getUin());
                contact.getListItem().hide();
                Application.getInstance().updateContactList();
                break;
            case 1022:
                owner.deleteContact(contact.getUin());
                contact.getListItem().hide();
                Application.getInstance().updateContactList();
                break;
            case 1025: {
                // A view is taken from the existing list item when the contact is listed,
                // otherwise one is looked up for the contact.
                if (contact.canShow()) {
                    ContactView view;
                    if (contact.isListed()) {
                        view = contact.getListItem().getView();
                    } else {
                        view = ContactView.of(contact);
                    }
                    new ContactEditor(view, contact).show();
                }
                break;
            }
            case 1038: {
                ChoiceModel menu = new ChoiceModel();
                contact.fillSubMenu(owner, menu);
                menu.listener = this;
                // The submenu is shown only if the contact added at least one entry.
                if (0 < menu.entries.size()) {
                    new ChoiceScreen(menu).show();
                }
                break;
            }
            default:
                // Any other code goes to the contact's onCommand, which does nothing in the base
                // class.
                contact.onCommand(code);
        }
    }
}
