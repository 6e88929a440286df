/*
 * Message input form for the current contact: its Option input collects text, and setEnabled is
 * the callback that receives the confirmed or cancelled result. The contact field must be set
 * before the input is confirmed, and Contact.sendText shows status text in this input while it is
 * active.
 */
package unnamed;

public final class ContactRenameForm implements EventSink {
    public Option input;
    public Contact contact;

    public ContactRenameForm() {
        // The form registers itself as the input's listener, so the result comes back to
        // setEnabled.
        input = new Option().init("E1", 1000, 0);
        contact = null;
        input.reset();
        input.setListener(this);
    }

    public final void setEnabled(Option form, boolean ok) {
        // The contact is unmarked whether the input was confirmed or cancelled.
        contact.getOwner().markContact(contact, false);
        if (ok) {
            contact.getOwner().sendMessage(contact, input.getText(), true);
            if (contact.isListed()) {
                contact.getListItem().open();
            } else {
                Application.showMain();
            }

            // Clearing the input only after a confirmed send keeps text the user typed when the
            // form was cancelled.
            input.setText(null);
        }
    }
}
