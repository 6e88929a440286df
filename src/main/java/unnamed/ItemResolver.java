/*
 * Pairs stored entries and groups with incoming ids and names, then gathers whatever was left
 * unclaimed. The constructor snapshots the store's contacts into an array. findEntry claims
 * entries from that array by id, and drainEntries later walks the same array, so entries must be
 * claimed before draining or they will be drained too. Groups are found by name in the store's
 * list or created through the store, and resolve keeps its own list of the groups it has handed
 * out.
 */
package unnamed;

import java.util.Vector;

/**
 * Matches stored entries and groups by name and queues entries for processing.
 */
public final class ItemResolver {
    private ContactStore context;
    public Vector groups;
    public Vector entries;
    /**
     * Working copy of the contacts. A slot is set to null once its entry is claimed, and the
     * store's vector is not changed.
     */
    public Contact[] entryArray;
    public Vector resolved;
    public Vector queued;

    public ItemResolver(ContactStore store) {
        this.resolved = new Vector();
        this.queued = new Vector();
        this.context = store;
        this.groups = store.groups;
        this.entries = store.contacts;
        this.entryArray = new Contact[this.entries.size()];
        this.entries.copyInto(this.entryArray);
    }

    public final Contact findEntry(String id) {
        int index = 0;

        while (index < this.entryArray.length) {
            Contact entry;
            if ((entry = this.entryArray[index]) != null && id.equals(entry.getId())) {
                // Clearing the slot keeps a second request for the same id from returning this
                // entry and keeps the entry out of drainEntries. For ids [1, 2], findEntry("2")
                // empties slot 1, and a repeat call falls through to createContact.
                this.entryArray[index] = null;
                return entry;
            }

            ++index;
        }

        return this.context.createContact(id);
    }

    private static ContactGroup searchByName(Vector list, String name) {
        // Scans from the end, so when two groups share a title the later one is returned.
        for (int index = list.size() - 1; index >= 0; --index) {
            ContactGroup group;
            if (name.equals((group = (ContactGroup) list.elementAt(index)).title)) {
                return group;
            }
        }

        return null;
    }

    public final ContactGroup lookupByName(String name) {
        if (name == null) {
            return null;
        } else {
            ContactGroup group;
            return (group = searchByName(this.groups, name)) == null ? this.context.createGroup(name) : group;
        }
    }

    public final ContactGroup findByKey(int key) {
        for (int index = this.groups.size() - 1; index >= 0; --index) {
            ContactGroup group;
            if ((group = (ContactGroup) this.groups.elementAt(index)).index == key) {
                return group;
            }
        }

        return null;
    }

    public final ContactGroup resolve(String name) {
        if (name == null) {
            return null;
        } else {
            ContactGroup group;
            if ((group = searchByName(this.resolved, name)) == null) {
                group = this.lookupByName(name);
                this.addResolved(group);
            }

            return group;
        }
    }

    public final Vector drainEntries() {
        // The queued vector itself is extended and returned, not a copy of it.
        Vector result = this.queued;
        if (Settings.isEnabled(147) | this.context.resolveAll) {
            for (int index = this.entryArray.length - 1; index >= 0; --index) {
                Contact entry;
                // Unclaimed entries other than chat targets are queued. IRC channels that are
                // still active are skipped. Only channels get a group, resolved from their group
                // name; other entries have their group set to null.
                if ((entry = this.entryArray[index]) != null && !(entry instanceof ChatTarget)) {
                    ContactGroup group = null;
                    if (entry instanceof IrcChannel) {
                        if (entry.isActive()) {
                            continue;
                        }

                        group = this.resolve(entry.getGroupName());
                    }

                    entry.setGroup(group);
                    entry.setHidden(true);
                    entry.setFlag((byte) 2, false);
                    result.addElement(entry);
                }
            }
        }

        return result;
    }

    public final void addResolved(ContactGroup group) {
        this.resolved.addElement(group);
    }

    public final void addQueued(Contact entry) {
        entry.setHidden(false);
        this.queued.addElement(entry);
    }
}
