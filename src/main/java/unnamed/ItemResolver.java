package unnamed;

import java.util.Vector;

/**
 * Matches stored entries and option groups by name and queues entries for processing.
 */
public final class ItemResolver {
    private ContactStore context;
    public Vector fileList;
    public Vector entries;
    public Contact[] entryArray;
    public Vector resolved;
    public Vector queued;

    public ItemResolver(ContactStore store) {
        this.resolved = new Vector();
        this.queued = new Vector();
        this.context = store;
        this.fileList = store.groups;
        this.entries = store.contacts;
        this.entryArray = new Contact[this.entries.size()];
        this.entries.copyInto(this.entryArray);
    }

    public final Contact findEntry(String id) {
        int index = 0;

        while (index < this.entryArray.length) {
            Contact entry;
            if ((entry = this.entryArray[index]) != null && id.equals(entry.getId())) {
                this.entryArray[index] = null;
                return entry;
            }

            ++index;
        }

        return this.context.createContact(id);
    }

    private static ContactGroup searchByName(Vector list, String name) {
        for (int index = list.size() - 1; index >= 0; --index) {
            ContactGroup options;
            if (name.equals((options = (ContactGroup) list.elementAt(index)).title)) {
                return options;
            }
        }

        return null;
    }

    public final ContactGroup lookupByName(String name) {
        if (name == null) {
            return null;
        } else {
            ContactGroup options;
            return (options = searchByName(this.fileList, name)) == null ? this.context.createOptions(name) : options;
        }
    }

    public final ContactGroup findByKey(int key) {
        for (int index = this.fileList.size() - 1; index >= 0; --index) {
            ContactGroup options;
            if ((options = (ContactGroup) this.fileList.elementAt(index)).index == key) {
                return options;
            }
        }

        return null;
    }

    public final ContactGroup resolve(String name) {
        if (name == null) {
            return null;
        } else {
            String lookupName = name;
            ContactGroup options;
            if ((options = lookupName == null ? null : searchByName(this.resolved, lookupName)) == null) {
                options = this.lookupByName(name);
                this.addResolved(options);
            }

            return options;
        }
    }

    public final Vector drainEntries() {
        Vector result = this.queued;
        if (Settings.isEnabled(147) | this.context.resolveAll) {
            for (int index = this.entryArray.length - 1; index >= 0; --index) {
                Contact entry;
                if ((entry = this.entryArray[index]) != null && !(entry instanceof ChatTarget)) {
                    ContactGroup options = null;
                    if (entry instanceof IrcChannel) {
                        if (entry.isActive()) {
                            continue;
                        }

                        options = this.resolve(entry.getGroupName());
                    }

                    entry.setGroup(options);
                    entry.setHidden(true);
                    entry.setFlag((byte) 2, false);
                    result.addElement(entry);
                }
            }
        }

        return result;
    }

    public final void addResolved(ContactGroup options) {
        this.resolved.addElement(options);
    }

    public final void addQueued(Contact entry) {
        entry.setHidden(false);
        this.queued.addElement(entry);
    }
}
