/*
 * Works in one of two modes, chosen by whether setItem ran before show. Without an item, show
 * lists the view's message records in a text screen with a four-entry menu, and writeSection acts
 * on the chosen entry; this mode needs the view and contact from the first constructor. With an
 * item, show builds an eight-field form, and applyState copies the fields back and saves them
 * through the item's book.
 */
package unnamed;

/**
 * Two editors: the history of a contact, with copy and clear; and the profile of a user info
 * item, whose fields are saved through the owner's book.
 */
public final class ContactEditor implements EventSink {
    private ContactView view;
    private Contact contact;
    private TextScreen screen;
    private ContactItem item;
    private MenuForm form;

    public ContactEditor(ContactView view, Contact contact) {
        this.view = view;
        this.contact = contact;
    }

    public ContactEditor() {
    }

    public final void setItem(ContactItem item) {
        this.item = item;
    }

    public final void show() {
        if (null != this.item) {
            ContactItem i = this.item;
            this.form = new MenuForm("k0", "Z1", "v", this);
            // Field ids 1 to 8 must match the ids that applyState reads with getString. The last
            // argument is the field's maximum length.
            this.form.addField(1, "m0", i.nickname, 64);
            this.form.addField(2, "C0", i.firstName, 64);
            this.form.addField(3, "i1", i.lastName, 64);
            this.form.addField(4, "e", i.email, 64);
            this.form.addField(5, "E", i.phone, 64);
            this.form.addField(6, "d3", i.birthday, 64);
            this.form.addField(7, "e0", i.url, 128);
            this.form.addField(8, "F3", i.notes, 512);
            this.form.show();
            return;
        }
        this.screen = new TextScreen(this.contact.getTitle());
        for (int i = 0; i < this.view.records.size(); ++i) {
            MessageRecord r = (MessageRecord) this.view.records.elementAt(i);
            this.screen.setField(r.name + " " + StringUtils2.formatTime(r.timestamp, false), r.body);
        }
        ChoiceModel menu = new ChoiceModel();
        menu.addEntry("W", 1);
        menu.addEntry("X", 2);
        menu.addEntry("v2", 3);
        menu.addEntry("v", 4);
        menu.listener = this;
        // The menu is given the entry ids 4 and 1, which are the entries for closing the screen
        // and the first finish action.
        this.screen.showMenu(menu, 4, 1);
        this.screen.show();
    }

    public final void writeSection(LayoutConstants out, ChoiceModel menu, int id) {
        switch (id) {
            case 1:
            case 2:
                // Entries 1 and 2 both finish the screen, and only entry 2 passes true.
                this.screen.finish(2 == id);
                break;
            case 3:
                // The stored history is emptied first, which also rewrites the record store, and
                // then the screen is cleared.
                this.view.clear();
                this.screen.clear();
                break;
            default:
                this.screen.close();
        }
    }

    public final void applyState(BaseListView dlg, boolean ok) {
        if (ok) {
            MenuForm f = this.form;
            ContactItem i = this.item;
            i.nickname = f.getString(1);
            i.firstName = f.getString(2);
            i.lastName = f.getString(3);
            i.email = f.getString(4);
            i.phone = f.getString(5);
            i.birthday = f.getString(6);
            i.url = f.getString(7);
            i.notes = f.getString(8);
            i.getBook().updateItem(i);
        }
        dlg.close();
        // The profile is shown again only after a save, and only when the item has a view to show
        // it in.
        if (ok && null != this.item.view) {
            this.item.showProfile();
        }
    }
}
