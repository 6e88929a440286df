/*
 * Drives a chat view's commands: handleCommand maps three key codes to opening a menu of chat and
 * contact commands, running the remembered command, or closing the view. The menu built by getMenu
 * sends choices back through writeSection. Both paths end in run, which either copies the selected
 * message or hands the id to ContactActionHandler.
 */
package unnamed;

/**
 * Commands of a chat view: the left soft key opens the menu, fire runs the selected command and
 * the right soft key closes the view.
 */
public final class SelectionController implements EventSink {
    public SelectionForm view;
    /** Entry run by fire; 1001 writes a message. */
    public int selectedCommand = 1001;
    private ListItem chat;
    private ChoiceModel menu = new ChoiceModel();

    public SelectionController(ListItem chat) {
        this.chat = chat;
    }

    /** Chat commands, then the contact's own menu. */
    public final ChoiceModel getMenu() {
        // The shared model is cleared and rebuilt on each call, so entries do not pile up across
        // openings.
        this.menu.clear();
        Contact contact = this.chat.contact;
        this.menu.addEntry("N2", 1001);
        this.menu.addEntry("W", 2);
        this.menu.addEntry("v2", 1007);
        this.menu.addEntry("41", 1012);
        this.menu.addTerminator();
        ChoiceModel contactMenu = contact.createMenu(contact.getOwner());
        for (int i = 0; i < contactMenu.entries.size(); ++i) {
            ListEntry entry = contactMenu.getEntry(i);
            // A contact entry whose id is already in the menu is skipped, so a chat command wins
            // when ids clash.
            if (-1 == this.menu.indexOfId(entry.id)) {
                this.menu.add(entry.label, entry.extra, entry.id);
            }
        }
        this.menu.listener = this;
        return this.menu;
    }

    public final void handleCommand(int id) {
        switch (id) {
            case 1048594: {
                ChoiceModel m = getMenu();
                m.setCursor(this.selectedCommand);
                new ChoiceScreen(m).show();
                break;
            }
            case 1048595:
                run(this.selectedCommand);
                break;
            case 1048592:
                this.view.close();
                break;
            default:
        }
    }

    public final void handleDismiss() {
        this.chat.unread = 0;
    }

    public final void writeSection(LayoutConstants screen, ChoiceModel model, int id) {
        run(id);
    }

    private void run(int id) {
        Contact contact = this.chat.contact;
        if (2 == id) {
            // If the view is empty, no block is read and an empty string is copied.
            MessagePanel block = this.view.getItemCount() > 0 ? this.view.model.blockAt(this.view.cursor) : null;
            KeyBindings.copyText(null == block ? "" : block.plainText());
        } else {
            new ContactActionHandler(contact.getOwner(), contact).handleAction(id);
        }
    }
}
