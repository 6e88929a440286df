package unnamed;

import java.util.Vector;

/**
 * Matches stored entries and option groups by name and queues entries for processing.
 */
public final class ItemResolver {
    private ContactStore context;
    public Vector fileList;
    public Vector entries;
    public ContactWrapper[] entryArray;
    public Vector resolved;
    public Vector queued;

    public ItemResolver(ContactStore store) {
        this.resolved = new Vector();
        this.queued = new Vector();
        this.context = store;
        this.fileList = store.optionList;
        this.entries = store.entryList;
        this.entryArray = new ContactWrapper[this.entries.size()];
        this.entries.copyInto(this.entryArray);
    }

    public final ContactWrapper findEntry(String id) {
        int index = 0;

        while (index < this.entryArray.length) {
            ContactWrapper entry;
            if ((entry = this.entryArray[index]) != null && id.equals(entry.getId())) {
                this.entryArray[index] = null;
                return entry;
            }

            ++index;
        }

        return this.context.createEntry(id, id);
    }

    private static MenuOptions searchByName(Vector list, String name) {
        for (int index = list.size() - 1; index >= 0; --index) {
            MenuOptions options;
            if (name.equals((options = (MenuOptions) list.elementAt(index)).name)) {
                return options;
            }
        }

        return null;
    }

    public final MenuOptions lookupByName(String name) {
        if (name == null) {
            return null;
        } else {
            MenuOptions options;
            return (options = searchByName(this.fileList, name)) == null ? this.context.createOptions(name) : options;
        }
    }

    public final MenuOptions findByKey(int key) {
        for (int index = this.fileList.size() - 1; index >= 0; --index) {
            MenuOptions options;
            if ((options = (MenuOptions) this.fileList.elementAt(index)).key == key) {
                return options;
            }
        }

        return null;
    }

    public final MenuOptions resolve(String name) {
        if (name == null) {
            return null;
        } else {
            String lookupName = name;
            MenuOptions options;
            if ((options = lookupName == null ? null : searchByName(this.resolved, lookupName)) == null) {
                options = this.lookupByName(name);
                this.addResolved(options);
            }

            return options;
        }
    }

    public final Vector drainEntries() {
        Vector result = this.queued;
        if (Options.isSet(147) | this.context.resolveAll) {
            for (int index = this.entryArray.length - 1; index >= 0; --index) {
                ContactWrapper entry;
                if ((entry = this.entryArray[index]) != null && !(entry instanceof FixedContact)) {
                    MenuOptions options = null;
                    if (entry instanceof RosterContact) {
                        if (entry.isActive()) {
                            continue;
                        }

                        options = this.resolve(entry.getOptionsName());
                    }

                    entry.setOptions(options);
                    entry.setMarked(true);
                    entry.setState((byte) 2, false);
                    result.addElement(entry);
                }
            }
        }

        return result;
    }

    public final void addResolved(MenuOptions options) {
        this.resolved.addElement(options);
    }

    public final void addQueued(ContactWrapper entry) {
        entry.setMarked(false);
        this.queued.addElement(entry);
    }
}
