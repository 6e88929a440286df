package unnamed;

/**
 * Roster edits of one contact (rename, move to another group) or the menu of one group.
 */
public final class ListTask implements EventSink {
    public ContactStore book;
    public Contact contact;
    public ContactGroup group;
    public Option input;
    public ChoiceModel groupMenu;
    /** Menu of the group: add a contact to it, or search for one. */
    public ChoiceModel menu;

    public ListTask(ContactStore book, Contact contact) {
        this.book = book;
        this.contact = contact;
    }

    public ListTask(ContactStore book, ContactGroup group) {
        this.book = book;
        this.group = group;
        this.menu = new ChoiceModel();
        this.menu.addEntry("c", 1);
        this.menu.addEntry("J2", 0);
        this.menu.listener = this;
    }

    /** The new name of the contact. */
    public final void setEnabled(Option option, boolean ok) {
        if (ok && option == this.input && !StringUtils.isBlank(option.getText())) {
            this.book.renameContact(this.contact, option.getText().trim());
        }
    }

    public final void writeSection(LayoutConstants screen, ChoiceModel source, int id) {
        if (source == this.groupMenu) {
            // Entry ids are group indexes.
            this.contact.setGroup(this.book.getGroup(id));
            this.book.updateContact(this.contact);
            return;
        }
        RenameTask task = new RenameTask(this.book);
        task.setSelectedItem(this.group);
        task.setMode((byte) id);
    }
}
