/*
 * Adapts one contact store to the view interface: it judges emptiness, sorts the store's lists on
 * refresh, fills icon slots for presence and avatar, and builds a choice menu. Two numbered
 * settings flags pick how emptiness is judged and which list is sorted. The menu model is one
 * cached instance that rebuild clears and has the application repopulate, so every buildMenu call
 * returns the same object.
 */
package unnamed;

import java.util.Vector;

public final class MenuView extends BaseView {

    ContactStore source;
    private ChoiceModel cache;

    public MenuView(ContactStore store) {
        this.cache = new ChoiceModel();
        // Assigned before setActive, because setActive calls refresh, which locks and sorts this
        // store.
        this.source = store;
        setActive(false);
    }

    public final boolean isEmpty() {
        // When feature 130 enabled, only count online contacts
        if (Settings.isEnabled(130)) {
            Vector contacts = source.contacts;
            // Returns at the first online contact found, so scan order does not change the result.
            for (int idx = contacts.size() - 1; idx >= 0; idx--) {
                Contact c = (Contact) contacts.elementAt(idx);
                if (c.isOnline()) {
                    return false;
                }
            }
            return true;
        } else {
            // Otherwise empty when no contacts AND no pending
            if (0 == source.contacts.size() && 0 == source.pending.size()) {
                return true;
            }
            return false;
        }
    }

    public final String getTitle() {
        return source.title;
    }

    public final void refresh() {
        // Sorting happens under the store's lock.
        synchronized (source.lock) {
            if (Settings.isEnabled(136)) {
                StringUtils2.sort(source.contacts);
            } else {
                StringUtils2.sort(source.visibleList);
            }
        }
    }

    public final void fillOptions(Icon[] icons) {
        // Set group icon based on presence
        if (source.isConnected() && !source.isHidden()) {
            icons[0] = source.statuses.getIcon(source.presence);
        } else {
            icons[0] = source.iconSet.getIcon(0);
        }

        // Set avatar icon
        if (source.avatars != null) {
            // Slot 1 is left untouched when the store has no avatars.
            icons[1] = source.avatars.getEntry(source.xStatus);
        }
    }

    public final void fillDefaults(Icon[] icons) {
        if (!super.active) {
            icons[0] = NotificationList.instance.lookupDefault(source);
        }
    }

    public final void rebuild() {
        cache.clear();
        Application host = Application.getInstance();
        host.populate(cache, source);
        cache.listener = host;
    }

    /**
     * The argument is ignored; the menu is always built from the constructor's store.
     */
    public final ChoiceModel buildMenu(ContactStore store) {
        rebuild();
        return cache;
    }
}
