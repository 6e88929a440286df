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
	public AuthStatus status = AuthStatus.NONE;

	/**
	 * Affiliation bits 0x30 and role bits 0x03 of a room occupant.
	 */
	public byte attributes;

	/**
	 * Mood and flag icon indexes.
	 */
	public int mood = -1;
	public int flag = -1;

	/**
	 * Empty constructor for internal purposes.
	 */
	protected RosterEntry() {
		this.index = -1;
	}
}
