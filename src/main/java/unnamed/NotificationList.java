package unnamed;

import java.util.Vector;

/**
 * The open chats, in the order they were opened. A contact with an open chat is listed, and its
 * position is kept in its flags.
 */
public final class NotificationList implements EventSink {
    public static final NotificationList instance = new NotificationList();

    private Vector items = new Vector();

    public final synchronized ListItem findItem(Contact contact) {
        for (int i = 0; i < this.items.size(); ++i) {
            ListItem item = (ListItem) this.items.elementAt(i);
            if (item.contact == contact) {
                return item;
            }
        }
        return null;
    }

    public final synchronized int indexOf(ListItem item) {
        return this.items.indexOf(item);
    }

    public final synchronized void addItem(ListItem item) {
        if (!this.items.contains(item)) {
            this.items.addElement(item);
            item.contact.setListItem(item);
        }
    }

    public final void removeItem(ListItem item) {
        synchronized (this) {
            if (null == item || !this.items.removeElement(item)) {
                return;
            }
            item.contact.setListItem(null);
            for (int i = 0; i < this.items.size(); ++i) {
                ListItem other = (ListItem) this.items.elementAt(i);
                other.contact.setListItem(other);
            }
        }
        Application.getInstance().updateContactList();
    }

    /** Marker of a collapsed account that has chats with unread messages. */
    public final synchronized Icon lookupDefault(ContactStore store) {
        for (int i = 0; i < this.items.size(); ++i) {
            ListItem item = (ListItem) this.items.elementAt(i);
            if (item.contact.getOwner() == store && item.unread > 0) {
                return ChatMessage.icon.getIcon(3);
            }
        }
        return null;
    }

    /** Left and right in a chat step to the previous or next open chat. */
    public final void setIndex(int step) {
        LayoutConstants top = Application.getScreen();
        ListItem next = null;
        synchronized (this) {
            for (int i = 0; i < this.items.size(); ++i) {
                ListItem item = (ListItem) this.items.elementAt(i);
                if (item.form == top) {
                    next = (ListItem) this.items.elementAt((i + step + this.items.size()) % this.items.size());
                    break;
                }
            }
        }
        if (null != next && next.form != top) {
            top.close();
            next.open();
        }
    }
}
