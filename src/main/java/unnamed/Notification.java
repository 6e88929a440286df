package unnamed;

/**
 * Contains status or other information received from the network, unrelated
 * to actual chat contents.
 */
public final class Notification
    extends ChatMessage
{

	private int type;
	private String detail;
	private boolean flagged;

	/**
	 * Creates a new notification.
	 *
	 * @param cs Notification source chat.
	 * @param type Type code of notification.
	 * @param typeName Label of the notification.
	 * @param detail Notification details.
	 */
	public Notification(ContactStore cs, int type,
		String typeName, String detail)
	{
		super(StringUtils2.getTime(false), cs, typeName);

		this.type = type;
        // An empty detail is stored as "".
        this.detail = StringUtils.isEmpty(detail)
            ? "" : detail;
	}

	/**
	 * Creates a new notification.
	 *
	 * @param cs Notification source chat.
	 * @param type Type code of notification.
	 * @param typeName Label of the notification.
	 * @param detail Notification details.
	 * @param flagged Flag state.
	 */
	public Notification(ContactStore cs, int type,
		String typeName, String detail, boolean flagged)
	{
		super(StringUtils2.getTime(false), cs, typeName);

		this.type = type;
        this.detail = StringUtils.isEmpty(detail)
            ? "" : detail;
		// The four-argument constructor leaves flagged false.
		this.flagged = flagged;
	}

	public final boolean isFlagged() {
		return this.flagged;
	}

	/**
	 * Returns the notification text shown below message panel.
	 */
	public final String getText() {
		// The same localized text for every notification, regardless of type.
		return Language.translate("G3");
	}

	/**
	 * Returns the notification detail.
	 */
	public final String getDetail() {
		return this.detail;
	}

	/**
	 * Get notification type code.
	 */
	public final int getType() {
		return this.type;
	}

	public final String getBody() {
		String s = "";

        // Type 9 returns the detail alone with a "* " prefix and no trailing period.
        if (9 == this.type) {
            return "* " + this.detail;
        } else if (1 == this.type) {
            s = Language.translate("e4") + getName();
		} else if (3 == this.type) {
            s = getName() + Language.translate("b4");
		} else if (7 == this.type) {
            s = Language.translate("V0") + getName();
		} else if (2 == this.type) {
            s = Language.translate("d0") + getName();
		}

        // Unlisted types return only the detail.
        if (StringUtils.isEmpty(s)) {
            return this.detail;
        }

        s = s + ".";

        // A non-empty detail goes on a new line after a localized label.
        if (!StringUtils.isEmpty(this.detail)) {
            s = s + "\n"
                + Language.translate("t2") + ": "
                + this.detail;
        }

		return s;
	}
}
