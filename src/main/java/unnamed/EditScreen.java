package unnamed;

/**
 * Message editor over a chat: PhoneTextInput in a popup at the bottom of the chat. When the input
 * switches itself off with text left, the phone's own text box takes over.
 */
public final class EditScreen extends LayoutConstants {
    public final PhoneTextInput input = new PhoneTextInput();
    private ListItem chat;

    public EditScreen(ListItem chat) {
        this.chat = chat;
        this.setup("v", "N2", null, false);
        this.input.setActive(true);
    }

    protected final void layout() {
        int height = PhoneTextInput.computePopupHeight();
        this.input.setAnchor(getViewHeight() - height - 1, width() - 1);
    }

    protected final void initSelection() {
        Contact contact = this.chat.contact;
        contact.getOwner().markContact(contact, true);
    }

    public final ContactStore getMessageSender() {
        return this.chat.contact.getOwner();
    }

    public final Contact getRecipient() {
        return this.chat.contact;
    }

    /** Side keys hand the text to the phone's text box. */
    public final void onSideKey() {
        useTextBox(this.input.getText());
    }

    private void useTextBox(String text) {
        close();
        ContactRenameForm form = Application.getInstance().getRenameForm();
        form.contact = this.chat.contact;
        form.input.setText(text);
        form.input.show();
    }

    /** With setting 109 the keys are those of a full keyboard. */
    protected final void onKey(int key, int gameKey, int type) {
        boolean handled = 1 == Settings.getInt(109) && 1048576 != key ? this.input.handleKeyPress(this, key, gameKey, type)
                : this.input.handleKeyEvent(this, key, gameKey, type);
        if (!handled && 1 == type && 1048576 == key) {
            // The left soft key leaves the editor; the right one deletes.
            Contact contact = this.chat.contact;
            contact.getOwner().markContact(contact, false);
            close();
            return;
        }
        if (!this.input.isActive()) {
            String text = this.input.getText();
            if (text.length() == 0) {
                close();
            } else {
                useTextBox(text);
            }
        }
    }

    protected final void paintList(Canvas g) {
        paintBackground(g);
        g.resetClip();
        this.input.paintPopup(g.getGraphics());
    }
}
