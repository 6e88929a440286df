/*
 * Lets the user edit the profile details held in a ContactItem through a nine-field form. On OK,
 * the values are copied back into the item, sent through the ContactStore with updateItem, and the
 * profile is shown again. The dialog closes on either answer.
 */
package unnamed;

/**
 * Form of the own details; OK saves them on the server and shows the profile again.
 */
public final class AuthRequest implements EventSink {
    public final MenuForm dialog;
    private ContactStore book;
    private ContactItem item;

    public AuthRequest(ContactStore book, ContactItem item) {
        this.book = book;
        this.item = item;
        // The field ids 1 to 9 are the keys that applyState reads back, so ids and getters must
        // stay paired.
        this.dialog = new MenuForm("k0", "Z1", "v", this);
        this.dialog.addField(1, "m0", item.nickname, 64);
        this.dialog.addField(2, "C0", item.firstName, 64);
        this.dialog.addField(3, "i1", item.lastName, 64);
        this.dialog.addField(4, "e", item.email, 64);
        this.dialog.addField(5, "City", item.city, 64);
        this.dialog.addField(6, "State", item.state, 64);
        this.dialog.addField(7, "Y1", item.website, 128);
        this.dialog.addField(8, "d3", item.birthday, 10);
        // The choice's options come from one pipe-separated string, and genderCode is the index
        // selected at the start.
        this.dialog.addChoice(9, "O0", "z0|y0|w1", item.genderCode);
    }

    public final void applyState(BaseListView form, boolean ok) {
        // On cancel the item is left untouched.
        if (ok) {
            ContactItem i = this.item;
            i.nickname = this.dialog.getString(1);
            i.firstName = this.dialog.getString(2);
            i.lastName = this.dialog.getString(3);
            i.email = this.dialog.getString(4);
            i.city = this.dialog.getString(5);
            i.state = this.dialog.getString(6);
            i.website = this.dialog.getString(7);
            i.birthday = this.dialog.getString(8);
            // The gender is stored as the choice index, narrowed to a byte.
            i.genderCode = (byte) this.dialog.getInt(9);
            this.book.updateItem(i);
            i.showProfile();
        }
        this.dialog.close();
    }
}
