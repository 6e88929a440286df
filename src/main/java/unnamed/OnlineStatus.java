/*
 * Presence value for one status, indexed by the byte value held in AuthStatus: the value selects a
 * label key translated through Language and an icon index into the shared status image.
 */
package unnamed;

final class OnlineStatus extends AuthStatus {

	static final IconSet statusIcon;

	static {
		statusIcon = IconSet.load("/msn-status.png");
	}

	public static final OnlineStatus AVAILABLE = new OnlineStatus(0);

	/**
	 * Indexed by value, so valid values are 0 to 5; index 3 has no label key.
	 */
	private static final byte[] ICON_INDEXES = new byte[] { 1, 0, 4, 0, 5,
			3 };

	private static final String STATUS_CODES[] = new String[] { "_3", "03",
			"T2", null, "Y2", "W2" };

	public OnlineStatus(int value) {
		super.value = (byte) value;
	}

	/**
	 * Ignores its argument, so the value stays as constructed.
	 */
	public final void setValue(int value) {
	}

	public final boolean isHidden() {
		return false;
	}

	public final String getCode() {
		return Language.translate(STATUS_CODES[super.value]);
	}

	public final Icon getIcon() {
		return statusIcon.getIcon(ICON_INDEXES[super.value]);
	}

	public final int getPriority() {
		if (AVAILABLE == this) {
			return 10;
		}
		return 0;
	}
}
