package unnamed;

/**
 * Holds information about the contact from the roster.
 */
public final class RosterEntry {
	/**
	 * Pending state; zero if nothing is pending.
	 */
	public byte pending;

	/**
	 * Index of the entry in the roster.
	 */
	public int index;

	public String name;

	/**
	 * Nick name.
	 */
	public String nickname;

	/**
	 * Group membership.
	 */
	public String group;

	/**
	 * Presence status code.
	 */
	public byte status;

	/**
	 * Empty constructor for internal purposes.
	 */
	protected RosterEntry() {
		this.index = -1;
	}
}
