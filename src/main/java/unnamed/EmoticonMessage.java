package unnamed;

/**
 * Represents an emoticon chat.
 */
public final class EmoticonMessage
	extends TextMessage
{

	/** Associated emoticon. */
	private ChatMessage emoticon;

	/**
	 * Create a new emoticon message.
	 *
	 * @param cs Associated chat.
	 * @param e Emoticon to send.
	 */
	public EmoticonMessage(ContactStore cs, ChatMessage e) {
		// Body is always empty; the emoticon carries the content, and its contact becomes the
		// sender.
		super(cs, e.getContact(), StringUtils2.getTime(false), "");
		this.emoticon = e;
	}

	/**
	 * Returns associated emoticon.
	 */
	public final ChatMessage getEmoticon() {
		return this.emoticon;
	}
}
