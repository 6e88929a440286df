package unnamed;

/**
 * Generic chat message which represents received, typed or sent messages.
 */
public abstract class ChatMessage {

    /** Received message icon. */
    public static final IconSet icon =
        IconSet.load("/msgs.png");

    /** Timestamp. */
    private long timestamp;
    /** Chat to which the message belongs. */
    private ContactStore chat;
    /** Potential sender, or null if there is no currently defined sender. */
    private Contact contact;
    /**
     * Used when no contact is set; getContact looks it up by this label on every call.
     */
    private String label;
    boolean usesLabel;
    /**
     * Computed once by getText and kept until setCachedText replaces it.
     */
    private String cachedText;

    /** Laid out message sub-parts. */
    private MessagePanel parts = null;

    /**
     * Label-sourced message: contact stays null and usesLabel is true.
     */
    protected ChatMessage(long timestamp, ContactStore chat, String label) {
        this.timestamp = timestamp;
        this.chat = chat;
        this.label = label;
        this.usesLabel = true;
    }

    /**
     * Contact-sourced message: label stays null and resolveLabel uses the contact's name.
     */
    protected ChatMessage(long timestamp, ContactStore chat,
		Contact contact)
	{
		this.timestamp = timestamp;
		this.chat = chat;
		this.contact = contact;
        this.usesLabel = false;
    }

    /**
     * Assign laid out message parts.
     *
     * @param parts Laid out message sub-components.
     */
    public final void setParts(MessagePanel parts) {
        this.parts = parts;
    }

    /**
     * Updates the icon of the laid out message, if the message has already
     * been laid out.
     *
     * @param targetIcon Target icon index on the icon sheet.
     */
    public final void applyIcon(int targetIcon) {
        if (null != this.parts) {
            // Re-load icon.
			MessagePanel p = this.parts;
            Icon newIcon = icon.getIcon(targetIcon);
            // Only the first Icon item is replaced.
            for (int i = 0; i < p.items.length; ++i) {
                if (p.items[i] instanceof Icon) {
                    p.items[i] = newIcon;
                    break;
                }
            }

            // Invalidate the contact's detailed info panel for proper icon.
            Contact cw = this.getContact();
            if (null != cw && cw.isListed()) {
                cw.getListItem().form.invalidate();
            }
            return;
        }
    }

    public final void setCachedText(String text) {
        this.cachedText = text;
    }

    /**
     * Handles sender name.
     */
    private String resolveLabel() {
		if (null == this.contact) {
			return this.label;
		}

		return this.contact.getName();
    }

    /**
     * Returns the label name if used, otherwise the chat name.
     */
    public final String getName() {
		// getName and getTitle swap the sender and chat name depending on the source type.
		if (this.usesLabel) {
			return this.resolveLabel();
		}
		return this.chat.title;
	}

    /**
     * Returns title.
     */
    public final String getTitle() {
		if (this.usesLabel) {
			return this.chat.title;
		}
		return this.resolveLabel();
	}

	/**
	 * Get the type of the source for the message; if false, the source is
	 * a contact.
	 */
	public final boolean hasLabel() {
		return this.usesLabel;
	}

	/**
	 * Returns the sender contact, looked up by label if no contact is set.
	 */
	public final Contact getContact() {
		if (null == this.contact) {
			return this.chat.findContact(this.label);
		}
		return this.contact;
	}

    public boolean isAction() {
        return false;
    }

    
    public final long getTimestamp() {
        return this.timestamp;
    }

    /** Returns text to use for popup title bar and notification list. */
    public String getText() {
        // Label sources prefer the contact's display name and contact sources prefer its title.
        // Both fall back when no contact is found.
        if (null == this.cachedText) {
            Contact cw = this.getContact();
            if (this.usesLabel) {
                // Source is a label.
                this.cachedText = (null == cw)
                    ? this.resolveLabel() : cw.getAlias();
            } else {
                this.cachedText = (null == cw)
                    ? this.chat.getTitle() : cw.getTitle();
            }
        }

        return this.cachedText;
    }

    public abstract String getBody();

    /**
     * Returns the string to use when displaying message contents.
     */
    public String getDisplayText() {
        return this.getBody();
    }

    public boolean isWakeup() {
        return false;
    }
}
