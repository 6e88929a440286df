package unnamed;

/**
 * Message class which represents sent and received messages.
 */
public class TextMessage
    extends ChatMessage
{

    private String body;
    private int status;
    private boolean action;

    /**
     * Class constructor. Used when receiving messages from the network.
     *
     * @param source Sender.
     * @param timestamp Timestamp.
     * @param text Message contents.
     */
    public TextMessage(String source, ContactStore chat, long timestamp,
		String text, boolean action)
	{
		super(timestamp, chat, source);

		// text must be non-empty, or charAt throws. Only one leading newline is removed.
		if ('\n' == text.charAt(0)) {
            text = text.substring(1);
		}
		this.body = text;
        this.action = action;
    }

    /**
     * Class constructor. Used when composing text to be sent in GUI.
     *
     * @param text Message contents.
     */
    public TextMessage(ContactStore chat, Contact contact,
        long timestamp, String text)
	{
        super(timestamp, chat, contact);

		// Composed text is normalized; received text is not.
		this.body = StringUtils.normalize(text);
        this.action = false;
    }

    /**
     * <p>Check if the message represents an action.</p>
     *
     * @return If message is an action.
     */
    public final boolean isAction() {
        return this.action;
    }

    /**
     * Returns the body text of the message.
     */
    public final String getBody() {
        return this.body;
    }

    /**
     * Particularly provides hacks for commands.
     */
    public final String getDisplayText() {
        String text = this.body;

        // Wakeup bodies are shown as a "/me" line. The localized string depends on whether the
        // sender is a label or a contact.
        if (this.isWakeup()) {
            if (this.hasLabel()) {
                text = "/me " + Language.translate("64");
            } else {
                text = "/me " + Language.translate("54");
            }
        }

        return text;
    }

    /**
     * Shorthand /wakeup detection.
     */
    public final boolean isWakeup() {
        // Also requires the sender contact to allow wakeups; getContact must return non-null here.
        if (this.body.startsWith("/wakeup")) {
                Contact cw = this.getContact();
                if (cw.allowsWakeup()) {
                    return true;
                }
            }

        return false;
    }

    /**
     * Sets the delivery status of the message.
     *
     * @param status Delivery status code.
     */
    public final void setStatus(int status) {
        this.status = status;
    }

    /**
     * Gets the delivery status of the message.
     */
    public final int getStatus() {
        // Zero until setStatus is called.
        return this.status;
    }
}
