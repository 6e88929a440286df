package unnamed;

/**
 * The chat with one contact: its messages laid out in a TextDocument and shown by a SelectionForm.
 */
public final class ListItem implements ViewHandler {
    public final Contact contact;
    /** Messages that came while the chat was not on the screen. */
    public int unread;
    public final SelectionForm form;
    private TextDocument document = new TextDocument();
    private ContactView history;
    private ChatMessage last;
    private boolean enabled = true;

    public ListItem(Contact contact) {
        this.contact = contact;
        this.form = new SelectionForm(contact.getTitle());
        this.form.setController(new SelectionController(this));
        this.form.listener = NotificationList.instance;
        this.form.clearable = true;
        this.form.setModel(this.document);
    }

    public final int getIndex() {
        return NotificationList.instance.indexOf(this);
    }

    /** History of the contact, kept in RMS. */
    public final ContactView getView() {
        if (null == this.history) {
            this.history = ContactView.of(this.contact);
        }
        return this.history;
    }

    /** Lists the chat and shows it. */
    public final void open() {
        NotificationList.instance.addItem(this);
        Application.getInstance().setCurrentContact(this.contact);
        this.unread = 0;
        updateText();
        this.form.show();
        Application.getInstance().updateContactList();
    }

    /** Shows the chat with the message editor, which starts with the prefill when one is given. */
    public final void activate(Attachment prefill) {
        open();
        if (this.enabled) {
            EditScreen editor = new EditScreen(this);
            if (null != prefill) {
                editor.input.attach(prefill);
            }
            editor.show();
        }
    }

    /** Closes the chat and takes it off the list of open chats. */
    public final void hide() {
        this.form.close();
        NotificationList.instance.removeItem(this);
    }

    /** Names the chat, null for the contact's name, and opens it. */
    public final void setName(String name) {
        this.form.setTitle(null == name ? this.contact.getTitle() : name);
        open();
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Title of the chat: the contact's name, with a mark while the contact types. */
    public final void updateText() {
        markTyping(false);
    }

    public final void markTyping(boolean typing) {
        this.form.setTitle(this.contact.getTitle() + (typing ? " ..." : ""));
    }

    public final ChatMessage getLastMessage() {
        return this.last;
    }

    public final void clear() {
        synchronized (this.form) {
            this.document.blocks.removeAllElements();
        }
        this.form.setModel(this.document);
    }

    /** A status line in the chat. */
    public final void setLabel(String text) {
        if (!StringUtils.isEmpty(text)) {
            add(new Notification(this.contact.getOwner(), 9, this.contact.getId(), text));
        }
    }

    /** Lays out the message, stores it in the history and marks the chat when it is not shown. */
    public final void add(ChatMessage message) {
        TextLayout layout = new TextLayout(this.document.blocks.size(), this.document.fonts,
                LayoutConstants.width() - LayoutConstants.scrollbarWidth - 4);
        boolean own = !message.hasLabel();
        ContactStore store = this.contact.getOwner();
        String from = own ? (StringUtils.isEmpty(store.ownInfo.nickname) ? store.screenName : store.ownInfo.nickname)
                : message.getText();
        layout.addText(from + " " + StringUtils2.formatTime(message.getTimestamp(), true),
                (byte) (own ? 3 : 1), (byte) 1);
        layout.addLineBreak();
        if (message.isWakeup() || message.isAction()) {
            layout.addTextLine("* " + message.getName() + " " + message.getDisplayText().substring(4), (byte) 10);
        } else {
            layout.addTextLine(message.getDisplayText(), (byte) 1);
        }
        MessagePanel panel = layout.getModel();
        message.setParts(panel);
        synchronized (this.form) {
            this.document.blocks.addElement(panel);
            this.last = message;
        }
        getView().add(new MessageRecord(message.getTimestamp(), from, message.getDisplayText(),
                (short) (own ? 2 : 0)));
        NotificationList.instance.addItem(this);
        if (!this.form.active) {
            ++this.unread;
        }
        this.form.setModel(this.document);
        this.form.setSelectedIndex(this.document.blocks.size() - 1);
        Application.getInstance().updateContactList();
    }
}
