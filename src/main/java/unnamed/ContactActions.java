package unnamed;

/**
 * The actions of a contact as a popup, and the status screen of a contact.
 */
public final class ContactActions {
    private Contact contact;

    public ContactActions(Contact contact) {
        this.contact = contact;
    }

    public final void showMenu() {
        ChoiceModel menu = new ChoiceModel();
        ContactStore owner = this.contact.getOwner();
        this.contact.fillSubMenu(owner, menu);
        menu.listener = new ContactActionHandler(owner, this.contact);
        if (0 < menu.entries.size()) {
            new ChoiceScreen(menu).show();
        }
    }

    /** Status lines: status, extended status, client, times, and the id. */
    public final void showInfo() {
        Contact c = this.contact;
        StatusController screen = new StatusController();
        screen.attach(c.getOwner(), c);
        screen.sendMessage(c.getOwner().statuses.getIcon(c.getAuthState()), c.getOwner().statuses.getStatusText(c.getAuthState()));
        if (-1 != c.getNameIndex()) {
            screen.showEntryInfo();
        }
        screen.sendText(c.getAuthState().getMessage());
        if (0 != c.getType()) {
            screen.showTypeInfo();
        }
        screen.reportTiming(c);
        screen.show();
    }
}
