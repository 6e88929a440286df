package unnamed;

/**
 * A contact of a numeric-id account. New contacts are temporary until the server list holds them.
 */
public final class Buddy extends Contact {
    /** Server list id of the contact's item, and of its entries on the visible (kind 2), invisible
     * (kind 3) and ignore (kind 14) lists; 0 for none. */
    public int itemId;
    private int permitId;
    private int denyId;
    private int ignoreId;
    /** Group the server list holds the item in. */
    public int serverGroupId = -1;

    public Buddy(PhoneBook owner, String uin) {
        this.owner = owner;
        this.target = uin;
        this.name = uin;
        setHidden(true);
    }

    private PhoneBook book() {
        return (PhoneBook) getOwner();
    }

    /** Applies a server list item. */
    public final void update(int itemId, int groupId, String name, boolean waitingAuth) {
        setGroupId(groupId);
        this.serverGroupId = groupId;
        this.itemId = itemId;
        setName(name);
        setFlag((byte) 2, waitingAuth);
    }

    public final int getPermitId() {
        return this.permitId;
    }

    public final void setPermitId(int id) {
        this.permitId = id;
        setFlag((byte) 0x10, 0 != id);
    }

    public final int getDenyId() {
        return this.denyId;
    }

    public final void setDenyId(int id) {
        this.denyId = id;
        setFlag((byte) 0x20, 0 != id);
    }

    public final int getIgnoreId() {
        return this.ignoreId;
    }

    public final void setIgnoreId(int id) {
        this.ignoreId = id;
        setFlag((byte) 0x40, 0 != id);
    }

    /** Asks the server for the contact's presence. */
    public final void open() {
        book().sendUin(3, 4, this.target);
    }

    /** Stops the presence of the contact. */
    public final void close() {
        book().sendUin(3, 5, this.target);
    }

    public final void handleEvent(ChatMessage event) {
        getListItem().add(event);
    }

    protected final void fillMainMenu(ChoiceModel menu) {
        addContextMenu(menu);
        addAuthMenu(menu);
    }

    protected final void fillSubMenu(ContactStore book, ChoiceModel menu) {
        menu.addEntry("Wake up", 13);
        menu.addEntry("Paste", 1002);
        menu.addEntry("Quote", 1003);
        addListEntries(book, menu);
        addStatusIcons(menu);
    }

    /** The visible, invisible and ignore entries add the contact to that list or remove it. */
    protected final void onCommand(int code) {
        switch (code) {
            case 1034:
                book().runTask(new StatusChangeTask(2, this));
                break;
            case 1035:
                book().runTask(new StatusChangeTask(3, this));
                break;
            case 1036:
                book().runTask(new StatusChangeTask(14, this));
                break;
            default:
        }
    }
}
