package unnamed;

import java.util.Vector;

public final class MenuView extends BaseView {

    ContactStore source;
    private ChoiceModel cache;

    public MenuView(ContactStore wrapper) {
        this.cache = new ChoiceModel();
        this.source = wrapper;
        setActive(false);
    }

    public final boolean isEmpty() {
        // When feature 130 enabled, only count online contacts
        if (Features.isEnabled(130)) {
            Vector contacts = source.contacts;
            for (int idx = contacts.size() - 1; idx >= 0; idx--) {
                ContactWrapper c = (ContactWrapper) contacts.elementAt(idx);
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
        synchronized (source.lock) {
            if (Features.isEnabled(136)) {
                StringUtils2.refreshList(source.fullList);
            } else {
                StringUtils2.refreshList(source.visibleList);
            }
        }
    }

    public final void fillOptions(Icon[] icons) {
        ContactStore src = source;

        // Set group icon based on presence
        ContactStore store = src;
        if (src.isGroup() && !store.isHidden()) {
            icons[0] = store.iconSet.getIcon(store.presence.code);
        } else {
            icons[0] = store.iconSet.getIcon((byte) 0);
        }

        // Set avatar icon
        ContactStore src2 = src;
        if (src2.avatars != null) {
            icons[1] = src2.avatars.getAvatar(src2.presence.subCode);
        }
    }

    public final void fillDefaults(Icon[] icons) {
        if (!super.active) {
            icons[0] = Registry.defaultIcons.lookupDefault(source);
        }
    }

    public final void rebuild() {
        cache.clear();
        AppHost host = AppHost.current();
        host.populate(cache, source);
        cache.host = host;
    }

    public final ChoiceModel buildMenu(ContactStore wrapper) {
        rebuild();
        return cache;
    }
}
