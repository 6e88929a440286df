package unnamed;

/**
 * Status types of a protocol: 0 offline, 1 online, 2 away, 3 not available, 4 occupied, 5 do not
 * disturb, 6 free for chat, 7 invisible; with their icons from the status strip.
 */
public final class StatusList {
    private static final String[] NAMES = {"Offline", "Online", "Away", "N/A", "Occupied", "DND",
            "Free for chat", "Invisible"};
    private static final int[] SORT = {9, 0, 3, 4, 5, 6, 1, 2};

    private IconSet icons;

    public StatusList(IconSet icons) {
        this.icons = icons;
    }

    public final Icon getIcon(AuthStatus status) {
        return this.icons.getIcon(status.getType());
    }

    public final String getStatusText(AuthStatus status) {
        int type = status.getType();
        return type >= 0 && type < NAMES.length ? NAMES[type] : NAMES[1];
    }

    /** Offline is the type that asks nothing of the contact list when it changes. */
    public final boolean requiresAuth(byte type) {
        return 0 == type;
    }

    /** Online and free for chat first, offline last. */
    public final int getSortIndex(AuthStatus status) {
        int type = status.getType();
        return type >= 0 && type < SORT.length ? SORT[type] : 0;
    }
}
