package unnamed;

import java.util.Vector;

/**
 * Rows of the contact list and their menus: the account node, then with setting 136 the groups
 * with their contacts, else the contacts alone, then the temporary contacts. Setting 130 leaves
 * out contacts that are offline.
 */
public final class ItemModel {
    private ContactStore store;
    private MenuView node;
    private Contact target;

    public final void load(ContactStore store) {
        this.store = store;
        this.node = new MenuView(store);
        this.node.setActive(true);
    }

    public final Vector getItems() {
        Vector rows = new Vector();
        if (null == this.store) {
            return rows;
        }
        rows.addElement(this.node);
        if (this.node.active) {
            boolean hideOffline = Settings.isEnabled(130);
            synchronized (this.store.lock) {
                if (Settings.isEnabled(136)) {
                    Vector groups = new Vector();
                    for (int i = 0; i < this.store.groups.size(); ++i) {
                        groups.addElement(this.store.groups.elementAt(i));
                    }
                    StringUtils2.sort(groups);
                    for (int i = 0; i < groups.size(); ++i) {
                        ContactGroup group = (ContactGroup) groups.elementAt(i);
                        rows.addElement(group);
                        if (group.active) {
                            addContacts(rows, group.contacts, hideOffline);
                        }
                    }
                } else {
                    addContacts(rows, this.store.visibleList, false);
                }
                addContacts(rows, this.store.pending, false);
            }
        }
        return rows;
    }

    private static void addContacts(Vector rows, Vector contacts, boolean hideOffline) {
        for (int i = 0; i < contacts.size(); ++i) {
            Contact c = (Contact) contacts.elementAt(i);
            if (!hideOffline || c.isAuthorized()) {
                rows.addElement(c);
            }
        }
    }

    public final void updateContact(Contact contact) {
        this.store.refreshCounters(0);
    }

    public final void updateGroup(ContactGroup group, boolean state) {
        group.setActive(state);
    }

    /** Title icons: the own status. */
    public final Icon[] getIcons(ContactStore store) {
        return new Icon[] {store.statuses.getIcon(store.presence)};
    }

    public final void setTarget(Contact contact) {
        this.target = contact;
    }

    /** Menu of the row under the cursor: the contact's, the group's, or the account's. */
    public final void open() {
        ChoiceModel menu;
        ContactGroup group = Application.getInstance().getSelectedGroup();
        if (null != this.target) {
            menu = this.target.createMenu(this.store);
        } else if (null != group) {
            menu = group.createMenu(this.store);
        } else {
            menu = this.node.buildMenu(this.store);
        }
        if (null != menu && 0 < menu.entries.size()) {
            new ChoiceScreen(menu).show();
        }
    }

    /** Runs an action code on the contact under the cursor. */
    public final void execute(int code) {
        if (null != this.target && code < 1048576) {
            new ContactActionHandler(this.store, this.target).handleAction(code);
        }
    }
}
