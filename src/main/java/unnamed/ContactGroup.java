/*
 * Named group of contacts for a ContactStore, shown as a list row whose label can carry counts of
 * authorized contacts to total contacts. Flags control its sort key and whether it accepts moved
 * contacts, and the inherited active state decides whether contacts are sorted or a
 * collapsed-group marker icon is drawn.
 */
package unnamed;

import java.util.Vector;

public class ContactGroup extends BaseView implements EventSink {
    public String title;
    /** Account the group belongs to. */
    public ContactStore client;
    /**
     * Holds Contact objects; addContact and removeContact change only this vector, not the
     * contact's groupId.
     */
    public final Vector contacts = new Vector();
    public byte flags;
    public int index;
    private String label = null;

    public ContactGroup(String title) {
        this.title = title;
        label = title;
        // 0x0F sets bits 1, 2, 4 and 8, so new groups pass hasFlag(4) and are offered as targets
        // in the move menu.
        flags = 0x0F;
    }

    public final boolean hasFlag(byte flag) {
        return (0 != (flags & flag));
    }

    public final int getCount() {
        // The checks run in order, so flag 16 gives -4 even when 32 or 64 are also set; a group
        // with none of these flags gets -3.
        if (hasFlag((byte) 16)) {
            return -4;
        }
        if (hasFlag((byte) 32)) {
            return -2;
        }
        if (hasFlag((byte) 64)) {
            return -1;
        }
        return -3;
    }

    public void setIndex(int id) {
        index = id;
    }

    public final String getTitle() {
        return label;
    }

    public final void fillOptions(Icon[] icons) {
    }

    public final void fillDefaults(Icon[] data) {
        // a collapsed group is marked when one of its contacts has a list position
        if (!active) {
            // Only collapsed groups are scanned, and the loop stops at the first contact that has
            // a list position.
            final Vector c = contacts;
            final int size = c.size();
            boolean hasEvents = false;
            for (int i = 0; i < size; ++i) {
                final Contact contact = (Contact) c.elementAt(i);
                if (contact.isPositioned()) {
                    hasEvents = true;

                    break;
                }
            }
            if (hasEvents) {
                data[0] = ChatMessage.icon.getIcon(3);
            }
        }
    }

    public final boolean isEmpty() {
        if (0 == contacts.size()) {
            return true;
        }
        return false;
    }

    final void addContact(Contact contact) {
        contacts.addElement(contact);
    }

    final boolean removeContact(Contact contact) {
        return contacts.removeElement(contact);
    }

    public final void refreshLabel() {
        int active = 0;

        final int size = contacts.size();
        for (int i = 0; i < size; ++i) {
            if (((Contact) contacts.elementAt(i)).isAuthorized()) {
                ++active;
            }
        }
        label = title;
        // For example, a group with five contacts, two of them authorized, gets the label "title
        // (2/5)"; an empty group shows the bare title.
        if (size > 0) {
            label += " (" + active + "/" + size + ")";
        }
    }

    public final void sortContacts() {
        // Sorting is done only while the group is active.
        if (active) {
            StringUtils2.sort(contacts);
        }
    }

    public final ChoiceModel createMenu(ContactStore cl) {
        // A menu is returned only while the store is connected; otherwise the result is null.
        if (cl.isConnected()) {
            ListTask handler = new ListTask(cl, this);
            return handler.menu;
        }
        return null;
    }

}
