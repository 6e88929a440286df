/*
 * Base class for one roster entry that belongs to a ContactStore, keeping its id, display name,
 * group index, status info, authorization state and an int of bit flags. The flags hold the
 * hidden, allowed, online, away and dnd bits in the low byte, pinned and listed bits above it, and
 * the list position plus one in bits 16..23. Many getters read these bits to pick row icons,
 * colours, fonts, sort keys and menu entries. Changes to the authorization state go through
 * changeAuth, which updates the owner's counters and, for the current contact, the visible status
 * label. Menus are built by a ContactActionHandler that calls back into the abstract fillMainMenu
 * and fillSubMenu and, for other codes, into onCommand.
 */
package unnamed;

public abstract class Contact implements ViewHandler {
    /**
     * Bit 0x02 marks not allowed, 0x08 hidden, 0x10 online, 0x20 away, 0x40 dnd, 0x100 pinned and
     * 0x200 listed, and bits 16..23 hold the list position plus one.
     */
    private int flags;

    public String target;
    public String name;
    public int groupId;
    public ContactStore owner;
    /** Online since, in milliseconds. */
    public long timestamp;
    /** Kind of client the contact uses, an index of the owner's typeIcons. */
    public byte clientType;

    /**
     * Both start as shared default instances, so the code compares against them by identity and
     * replaces them instead of changing them.
     */
    public StatusInfo statusInfo = StatusInfo.DEFAULT;
    public AuthStatus authState = AuthStatus.NONE;

    private static IconSet authIcon = IconSet.load("/auth.png");
    private static final IconSet serverListsIcon;

    static {
        new ChoiceModel();
        serverListsIcon = IconSet.load("/serverlists.png");
    }

    public Contact() {
        // -1 means no group, matching what setGroup stores for a null group.
        groupId = -1;
    }

    public final boolean isAuthorized() {
        // Only the identity of the shared NONE instance is checked here, so any other AuthStatus
        // object, whatever its type, counts as authorized.
        return (AuthStatus.NONE != authState);
    }

    public final String getUin() {
        return target;
    }

    public String getId() {
        return target;
    }

    public abstract void open();

    public abstract void close();

    public abstract void handleEvent(ChatMessage event);

    public final ContactStore getOwner() {
        return owner;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        // A null or empty name is ignored, so the previous name stays in place.
        if (!StringUtils.isEmpty(name)) {
            this.name = name;
        }
    }

    public final void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public final int getGroupId() {
        return groupId;
    }

    public final ContactGroup getGroup() {
        return owner.getGroup(groupId);
    }

    public final void setGroup(ContactGroup group) {
        groupId = (null == group) ? -1 : group.index;
    }

    public String getSubtitle() {
        return null;
    }

    public final void setStatusInfo(int statusIndex, String message) {
        // Each valid index gets a fresh StatusInfo, which keeps the shared DEFAULT instance
        // unchanged; -1 restores DEFAULT.
        if (-1 != statusIndex) {
            message = StringUtils.prepareStatusText(message);
            StatusInfo status = new StatusInfo();
            status.setStatus(statusIndex, message);
            statusInfo = status;
        } else {
            statusInfo = StatusInfo.DEFAULT;
        }
    }

    public final StatusInfo getStatusInfo() {
        return statusInfo;
    }

    public final AuthStatus getAuthState() {
        return authState;
    }

    public final void changeAuth(byte type, String reason) {
        // The old type is read first because applyAuth can change the current AuthStatus object in
        // place, which would overwrite this value.
        byte oldAuthType = authState.getType();
        authState = applyAuth(authState, type, reason);
        updateFlags(oldAuthType, type);
    }

    public final void updateFlags(byte oldAuthType, byte newAuthType) {
        // Nothing is updated when the type did not change.
        if (oldAuthType == newAuthType) {
            return;
        }
        final boolean oldRequestAuth = owner.statuses.requiresAuth(oldAuthType);
        final boolean needHide = !owner.statuses.requiresAuth(newAuthType);
        // The counters are refreshed only when the contact moves from a type that requires
        // authorization to one that does not.
        if (needHide && oldRequestAuth) {
            owner.refreshCounters(1);
        }
        // The label is updated only for the contact shown as current, using the owner's text for
        // the new state.
        if (isCurrent()) {
            sendText(owner.statuses.getStatusText(authState));
        }
    }

    public final String getDisplayText() {
        // The text is chosen in order: the auth message, then the status display string, then the
        // status code name, and last the owner's text for the auth state; the first non-empty one
        // wins.
        String displayAuth = authState.getMessage();
        if (!StringUtils.isEmpty(displayAuth)) {
            return displayAuth;
        }
        // Status text is looked up only when a specific status was set, not for the shared
        // default.
        if (StatusInfo.DEFAULT != statusInfo) {
            displayAuth = statusInfo.toDisplayString();
            if (!StringUtils.isEmpty(displayAuth)) {
                return displayAuth;
            }
            displayAuth = statusInfo.getCodeName();
            if (!StringUtils.isEmpty(displayAuth)) {
                return displayAuth;
            }
        }
        displayAuth = authState.getMessage();
        if (!StringUtils.isEmpty(displayAuth)) {
            return displayAuth;
        }
        return owner.statuses.getStatusText(authState);
    }

    public static AuthStatus applyAuth(AuthStatus oldStatus, byte authFlag, String authMessage) {
        // Flag 0 returns the shared NONE instance.
        if (0 == authFlag) {
            return AuthStatus.NONE;
        }
        // NONE is replaced with a new object before it is changed so that the shared instance is
        // never changed; any other status object is reused and changed in place.
        AuthStatus newStatus = (AuthStatus.NONE == oldStatus)
                ? new AuthStatus()
                : oldStatus;
        newStatus.setType(authFlag);
        newStatus.setMessage(authMessage);

        return newStatus;
    }

    public final void sendText(String text) {
        // The label goes to the rename form's input if it is active, otherwise to the contact's
        // list item if the contact is listed; with neither, the text is dropped.
        ViewHandler message = null;
        {
            final ContactRenameForm activeForm = Application.getInstance().getRenameForm();
            if (null != activeForm) {
                if (activeForm.input.isActive()) {
                    message = activeForm.input;
                }
            }
            if (null == message) {
                if (isListed()) {
                    message = getListItem();
                }
            }
        }
        if (null != message) message.setLabel(text);
    }

    public void activate() {
        Application.getInstance().setCurrentContact(this);
        // getListItem runs before the listed check, and it can add the contact to the owner as a
        // hidden temporary entry.
        final ListItem item = getListItem();
        if (isListed()) {
            item.open();
        } else {
            item.activate(null);
        }
    }

    public final boolean isCurrent() {
        return (this == Application.getInstance().getCurrentContact());
    }

    public final void setFlag(byte flag, boolean state) {
        if (state) {
            // Only the bits set in flag are changed; a negative byte is sign-extended first, so it
            // would also touch bits above the low byte.
            flags |= flag;
        } else {
            flags &= (~flag);
        }
    }

    public final boolean isHidden() {
        // Reads bit 0x08, the same bit that setHidden and getListItem set.
        return ((flags & 0x08) != 0);
    }

    public final boolean isAllowed() {
        // A contact is allowed while bit 0x02 is clear.
        return ((flags & 0x02) == 0);
    }

    public final void setFlags(byte newFlags) {
        // Keeps every bit above the low byte and puts in the low 7 bits of newFlags; for example,
        // flags 0x20208 with newFlags 0x91 becomes 0x20211.
        flags = (flags & (~0xFF)) | (newFlags & 0x7F);
    }

    public final byte getFlags() {
        // Returns only bits 0..6, matching what setFlags stores.
        return (byte) (flags & (0x7F));
    }

    public final void setHidden(boolean state) {
        setFlag((byte) 0x08, state);
    }

    public final void setPinned(boolean state) {
        // A contact can be pinned only while it is authorized; otherwise the pinned bit is cleared
        // whatever state asks for.
        if (state && isAuthorized()) {
            flags |= 0x100;
        } else {
            flags &= (~0x100);
        }
    }

    public final boolean isPinned() {
        return ((flags & 0x100) != 0);
    }

    public final boolean isListed() {
        return ((flags & 0x200) != 0);
    }

    // Bits 16..23 keep the list position plus one.
    public final void setListItem(ListItem item) {
        // Without an item the index stays -1, so the stored value (index + 1) becomes 0, which
        // isPositioned reads as no position.
        int listIndex = -1;
        if (null != item) {
            listIndex = item.getIndex();
            flags |= 0x200;
        } else {
            flags &= (~0x200);
        }

        // Clears bits 16..23 and writes the index plus one there; for example, item index 4 stores
        // 5 << 16 = 0x50000.
        flags = (flags & 0xFF00FFFF) | ((listIndex + 1) << 16);
    }

    public final boolean isOnline() {
        return ((flags & 0x10) != 0);
    }

    public final boolean isAway() {
        return ((flags & 0x20) != 0);
    }

    public final boolean isDnd() {
        return ((flags & 0x40) != 0);
    }

    public final void addStatusIcons(ChoiceModel menu) {
        if (!isHidden()) {
            // Each label code is picked by one of the online, away and dnd bits, and each entry
            // uses a fixed command code from 1034 to 1036.
            final String sharedstr = ((flags & 0x10) != 0) ? "w5" : "v5";
            final String awaystr = ((flags & 0x20) != 0) ? "y5" : "x5";
            final String dndstr = ((flags & 0x40) != 0) ? "A5" : "z5";
            menu.addEntry(sharedstr, null, 1034);
            menu.addEntry(awaystr, null, 1035);
            menu.addEntry(dndstr, null, 1036);
        }
    }

    public String getGroupName() {
        return owner.getTitle();
    }

    public boolean isVisible() {
        return true;
    }

    public boolean canShow() {
        return !isHidden();
    }

    public boolean isActive() {
        // A contact counts as active if any of authorized, listed or hidden holds.
        return (isAuthorized() || isListed() || isHidden());
    }

    public final byte getListCategory() {
        // The checks run in this order, so a hidden contact gets 11 even when it is also listed or
        // authorized.
        if (isHidden()) {
            return 11;
        }
        if (isListed()) {
            return 9;
        }
        if (isAuthorized()) {
            return 8;
        }
        return 10;
    }

    public final String getAlias() {
        return name;
    }

    public void fillOptions(Icon[] data) {
        if (isPinned()) {
            data[0] = ChatMessage.icon.getIcon(2);
        } else {
            // The stored list position plus one is turned back into an index; with no position
            // this gives -1.
            data[0] = ChatMessage.icon.getIcon(((flags >>> 16) & 0xFF) - 1);
        }
        // If neither the pinned nor the position icon was found, the owner's icon for the current
        // auth state is used.
        if (null == data[0]) {
            data[0] = owner.statuses.getIcon(authState);
        }
        if (StatusInfo.DEFAULT != statusInfo) {
            data[1] = statusInfo.getCodeEntry();
        }
        if (!isAllowed()) {
            data[3] = authIcon.getIcon(0);
        }
        // Dnd wins over away and away over online; -1 is passed when none of these bits is set.
        int index = -1;
        if (isDnd()) {
            index = 0;
        } else if (isAway()) {
            index = 1;
        } else if (isOnline()) {
            index = 2;
        }
        data[4] = serverListsIcon.getIcon(index);
    }

    public void fillDefaults(Icon[] data) {
    }

    public final int getSortOrder() {
        // In this class isVisible returns true, so this branch only takes effect when a subclass
        // overrides it; there authorized contacts get 9 and others 50.
        if (!isVisible()) {
            if (isAuthorized()) {
                return 9;
            }
            return 50;
        }
        // With setting 171 on, a contact that has a list position gets 10 before the sort mode is
        // checked.
        if (Settings.isEnabled(171) && isPositioned()) {
            return 10;
        }
        // Mode 2 gives every remaining contact 20; mode 0 adds the owner's sort index for the auth
        // state to 20 for authorized contacts; mode 1 gives them 20; the rest get 60 if hidden and
        // 51 otherwise.
        final int sortMode = Settings.getInt(65);
        if (2 == sortMode) {
            return 20;
        }
        if (isAuthorized()) {
            switch (sortMode) {
                case 0:
                    return 20 + owner.statuses.getSortIndex(authState);
                case 1:
                    return 20;
            }
        }
        if (isHidden()) {
            return 60;
        }
        return 51;
    }

    public final boolean isPositioned() {
        return (0 != (flags & 0x00FF0000));
    }

    public final ListItem getListItem() {
        // An existing item is reused; otherwise a new ListItem wraps this contact.
        ListItem item = NotificationList.instance.findItem(this);
        if (null == item) {
            item = new ListItem(this);
            // a contact missing from the list is kept as a hidden temporary one
            if (!owner.contains(this)) {
                setFlag((byte) 0x08, true);
                owner.addTemporary(this);
            }
        }
        return item;
    }

    // Replaces a name that only repeats the id with one taken from the user info.
    public final void updateName(ContactItem info) {
        String current = name;
        // The name is replaced only while it still equals the target or the id, so a name the user
        // set is kept.
        if (current.equals(target) || current.equals(getId())) {
            // The first non-empty value in the order nickname, full name, first name, last name is
            // used.
            String newName = ContactItem.trimValue(info.nickname);
            if (newName.length() == 0) {
                newName = ContactItem.trimValue(info.getFullName());
            }
            if (newName.length() == 0) {
                newName = ContactItem.trimValue(info.firstName);
            }
            if (newName.length() == 0) {
                newName = ContactItem.trimValue(info.lastName);
            }
            // If every field is empty, the name stays unchanged.
            if (newName.length() != 0) {
                owner.renameContact(this, newName);
            }
        }
    }

    protected void onCommand(int commandCode) {
    }

    protected abstract void fillSubMenu(ContactStore cl, ChoiceModel menu);

    protected abstract void fillMainMenu(ChoiceModel menu);

    public void addMenuItems(ChoiceModel menu) {
    }

    public final ChoiceModel createMenu(ContactStore contactList) {
        // The handler takes the contact list passed here, which can differ from owner, and
        // installs itself as the menu's listener.
        ContactActionHandler handler = new ContactActionHandler(contactList, this);
        return handler.buildMenu();
    }

    public final void addContextMenu(ChoiceModel menu) {
        // Codes 1001 and 1004 are handled by ContactActionHandler as opening the chat and
        // authorizing the contact.
        if (isVisible()) {
            menu.addEntry("N2", 1001);
            if (!isAllowed()) {
                menu.addEntry("C2", null, 1004);
            }
        }
        // Entries from subclasses come first, then 1005 only while the owner is connected, then
        // 1006.
        if (isVisible() || isAuthorized()) {
            addMenuItems(menu);
            if (owner.isConnected()) {
                menu.addEntry("E0", 1005);
            }
            menu.addEntry("F0", 1006);
        }
    }

    public final void addAuthMenu(ChoiceModel menu) {
        // Codes 1012 and 1038 are always added; 1025 is added unless the contact is hidden, and
        // 1016 only for authorized contacts.
        menu.addEntry("41", null, 1012);
        menu.addEntry("x1", null, 1038);
        if (!isHidden()) {
            menu.addEntry("H4", null, 1025);
        }
        if (isAuthorized()) {
            menu.addEntry("T3", null, 1016);
        }
    }

    /** Info, and for a contact in the list rename, move, remove and delete; then clear chat. */
    protected final void addListEntries(ContactStore book, ChoiceModel menu) {
        menu.addEntry("34", 1018);
        if (book.contains(this)) {
            menu.addEntry("y2", 1009);
            // Moving is offered only when the book has more than one group, since moving needs
            // another group as a target.
            if (1 < book.groups.size()) {
                menu.addEntry("M1", 1015);
            }
            menu.addEntry("Remove", 1021);
            menu.addEntry("Delete", 1022);
        }
        menu.addEntry("v2", 1007);
    }

    public void dispose() {
        // The owner link is cleared first; after that, owner-based methods such as getGroup and
        // getGroupName cannot be used on this contact.
        owner = null;
        if (isListed()) {
            NotificationList.instance.removeItem(NotificationList.instance.findItem(this));
        }
    }


    /** Row text in the contact list. */
    public String getTitle() {
        return name;
    }

    /** Sort key of the row. */
    public int getCount() {
        return getSortOrder();
    }

    public void setIndex(int index) {
    }

    /** Index of the extended status in the owner's nameLookup, -1 for none. */
    public final int getNameIndex() {
        // The code of the specific status, or -1 while the shared default is set.
        return StatusInfo.DEFAULT == statusInfo ? -1 : statusInfo.getCode();
    }

    public final byte getType() {
        return clientType;
    }

    /** Wake-up messages from contacts that are not in the roster are shown as plain text. */
    public final boolean allowsWakeup() {
        return !isHidden();
    }

    /** Offline contacts are drawn dimmed. */
    public byte getColor() {
        // Colour 1 for authorized contacts and 8 for all others.
        return (byte) (isAuthorized() ? 1 : 8);
    }

    /** Contacts with an open chat are drawn in bold. */
    public int getFontIndex() {
        return isListed() ? 1 : 0;
    }

    /** The last message of the open chat, or null. */
    public final ChatMessage getMessage() {
        ListItem item = NotificationList.instance.findItem(this);
        return null == item ? null : item.getLastMessage();
    }

    /** Applies the rules of the flags again after a status change. */
    public final void refreshState() {
        // Calling setPinned again clears the pinned bit if the contact is no longer authorized.
        setPinned(isPinned());
    }
}
