package unnamed;

/**
 * Contains information about a message.
 */
final class MessageRecord {

    /** Message timestamp. */
    long timestamp;
    /** Sender name. */
    String name;
    /** Message body. */
    String body;
    /** Flags. */
    short flags;

    /**
     * Creates a new message record.
     *
     * @param timestamp Timestamp.
     * @param name Sender.
     * @param body Text.
     * @param flags Flags mask.
     */
    public MessageRecord(long timestamp, String name, String body,
		short flags)
	{
		// Fields are package-private and set only here.
		this.name = name;
        this.body = body;
		this.timestamp = timestamp;
		this.flags = flags;
    }

	/**
	 * Check if this message is a marked one.
	 *
	 * @return true if marked
	 */
	public final boolean isMarked() {
		// Only the flag bit with value 2 marks a message.
		return 0 != (this.flags & 2);
	}
}
