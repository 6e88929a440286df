package unnamed;

import java.util.Vector;

/**
 * One account: its connection state, own status and roster of groups and contacts.
 */
public abstract class ContactStore {
    public Account account;
    public String title;
    public String screenName;
    /** Key a login stored for the next one; cleared when the server refuses the password. */
    public byte[] sessionKey;
    public int ownGroupId;
    public ContactItem ownInfo;
    public Vector contacts = new Vector();
    public Vector groups = new Vector();
    /** Temporary contacts that are not in the roster. */
    public Vector pending = new Vector();
    /** Contacts shown without groups: all, or with setting 130 only those online. */
    public Vector visibleList = new Vector();
    public final Object lock = new Object();
    public boolean resolveAll;
    public StatusList statuses;
    public IconSet iconSet;
    /** Extended status names and icons, and client kinds. */
    public NameLookup nameLookup = NameLookup.table;
    public NameLookup avatars = NameLookup.table;
    public NameLookup typeIcons = NameLookup.table;
    /** Own status. */
    public AuthStatus presence = AuthStatus.NONE;
    public int xStatus = -1;
    /** Sign-on progress in percent. */
    public int progress;
    private int listTimestamp = -1;
    private int groupCount;
    private Vector listeners = new Vector();

    protected ContactStore(Account account, IconSet icons) {
        this.account = account;
        this.title = account.login;
        this.screenName = account.login;
        this.iconSet = icons;
        this.statuses = new StatusList(icons);
        this.ownInfo = new ContactItem(this, account.login);
        this.ownInfo.group = account.login;
    }

    public final String getTitle() {
        return this.title;
    }

    /** Label of the login, such as "UIN/E-mail". */
    public final String getHeader() {
        for (int i = 0; i < Account.PROTOCOL_CODES.length; ++i) {
            if (Account.PROTOCOL_CODES[i] == this.account.protocol) {
                return Account.PROTOCOL_LOGIN_LABELS[i];
            }
        }
        return Account.PROTOCOL_LOGIN_LABELS[0];
    }

    public final String getPassword() {
        return this.account.password;
    }

    public final void setScreenName(String name) {
        this.screenName = name;
        this.ownInfo.group = name;
    }

    /** Signed on. */
    public final boolean isConnected() {
        return this.progress >= 100;
    }

    /** Own status is invisible. */
    public final boolean isHidden() {
        return 7 == this.presence.getType();
    }

    /** Sign-on progress; 100 means signed on, and shows the contact list. */
    public final void setProgress(int percent) {
        this.progress = percent;
        if (percent >= 100 && AuthStatus.NONE == this.presence) {
            this.presence = Contact.applyAuth(this.presence, (byte) 1, null);
        }
        Application.getInstance().updateContactList();
    }

    public final void setCounts(int timestamp, int count) {
        this.listTimestamp = timestamp;
        this.groupCount = count;
    }

    public final int getListTimestamp() {
        return this.listTimestamp;
    }

    public final int getGroupCount() {
        return this.groupCount;
    }

    public final void commitState() {
    }

    /** Shows the error to the user and ends the session when it is fatal. */
    public void onError(BrowserException e) {
        if (e.isFatal()) {
            this.progress = 0;
            this.presence = AuthStatus.NONE;
            for (int i = 0; i < this.contacts.size(); ++i) {
                ((Contact) this.contacts.elementAt(i)).authState = AuthStatus.NONE;
            }
        }
        e.show(null);
        Application.getInstance().updateContactList();
    }

    public final ContactGroup getGroup(int index) {
        for (int i = 0; i < this.groups.size(); ++i) {
            ContactGroup group = (ContactGroup) this.groups.elementAt(i);
            if (group.index == index) {
                return group;
            }
        }
        return null;
    }

    public final Contact findContact(String id) {
        synchronized (this.lock) {
            for (int i = 0; i < this.contacts.size(); ++i) {
                Contact c = (Contact) this.contacts.elementAt(i);
                if (c.getId().equals(id)) {
                    return c;
                }
            }
            for (int i = 0; i < this.pending.size(); ++i) {
                Contact c = (Contact) this.pending.elementAt(i);
                if (c.getId().equals(id)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The contact with the id, or a new one that is not added. */
    public final Contact getOrCreate(String id) {
        Contact c = findContact(id);
        return null == c ? createContact(id) : c;
    }

    public final boolean contains(Contact contact) {
        return this.contacts.contains(contact);
    }

    public final void addContact(Contact contact) {
        synchronized (this.lock) {
            this.pending.removeElement(contact);
            if (!this.contacts.contains(contact)) {
                this.contacts.addElement(contact);
            }
        }
        refreshCounters(0);
    }

    public final void addTemporary(Contact contact) {
        synchronized (this.lock) {
            if (!this.pending.contains(contact)) {
                this.pending.addElement(contact);
            }
        }
    }

    /** Removes the contact from this device's roster only. */
    public final void removeContact(Contact contact) {
        synchronized (this.lock) {
            this.contacts.removeElement(contact);
            this.pending.removeElement(contact);
        }
        refreshCounters(0);
    }

    /** Replaces the roster with the lists a sign-on read. */
    public void saveContacts(Vector newGroups, Vector newContacts) {
        synchronized (this.lock) {
            this.groups.removeAllElements();
            for (int i = 0; i < newGroups.size(); ++i) {
                this.groups.addElement(newGroups.elementAt(i));
            }
            this.contacts.removeAllElements();
            for (int i = 0; i < newContacts.size(); ++i) {
                Contact c = (Contact) newContacts.elementAt(i);
                c.owner = this;
                this.contacts.addElement(c);
            }
        }
        refreshCounters(0);
    }

    /** Updates the group labels, the contacts shown and the contact list. */
    public final void refreshCounters(int unused) {
        boolean hideOffline = Settings.isEnabled(130);
        this.visibleList.removeAllElements();
        for (int j = 0; j < this.contacts.size(); ++j) {
            Contact c = (Contact) this.contacts.elementAt(j);
            if (!hideOffline || c.isAuthorized()) {
                this.visibleList.addElement(c);
            }
        }
        for (int i = 0; i < this.groups.size(); ++i) {
            ContactGroup group = (ContactGroup) this.groups.elementAt(i);
            group.contacts.removeAllElements();
            for (int j = 0; j < this.contacts.size(); ++j) {
                Contact c = (Contact) this.contacts.elementAt(j);
                if (c.getGroupId() == group.index) {
                    group.addContact(c);
                }
            }
            group.refreshLabel();
            group.sortContacts();
        }
        Application.getInstance().updateContactList();
    }

    /** Adds a notice to the chat of the contact it names, or of the account. */
    public final void postEvent(Notification event) {
        Contact c = event.getContact();
        if (null != c) {
            c.handleEvent(event);
        }
    }

    /** Acknowledges a message of the sender; protocols without receipts do nothing. */
    public void showMessage(String id) {
    }

    /** A notice in the chat of the contact: what happened, and the detail. */
    public final void announce(String id, String what, String detail) {
        Contact c = getOrCreate(id);
        if (!contains(c)) {
            addTemporary(c);
        }
        c.handleEvent(new Notification(this, 9, id, Language.translate(what) + ": " + StringUtils.normalize(detail)));
    }

    public final void clearChat(Contact contact) {
        ListItem item = NotificationList.instance.findItem(contact);
        if (null != item) {
            item.clear();
        }
    }

    /** Receives search results and info replies for the task. */
    public final void addListener(RenameTask task) {
        if (!this.listeners.contains(task)) {
            this.listeners.addElement(task);
        }
        startSearch(task);
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract Contact createContact(String id);

    public abstract ContactGroup createGroup(String name);

    public abstract void handlePacket(Packet packet);

    public abstract void sendMessage(Contact contact, String text, boolean store);

    public abstract void markContact(Contact contact, boolean typing);

    public abstract void authorize(String id);

    public abstract void removeContact(String id);

    public abstract void deleteContact(String id);

    public abstract void renameContact(Contact contact, String name);

    public abstract void updateContact(Contact contact);

    public abstract void updateItem(ContactItem info);

    public abstract void removeItem(ContactItem info);

    protected abstract void startSearch(RenameTask task);
}
