package unnamed;

import java.util.Vector;

/**
 * Contact for a roster interface.
 */
public final  class RosterContact extends RosterNode {
	/**
	 * Server.
	 */
	private boolean server;

	/**
	 * Multi-user chat room.
	 */
	private boolean room;

	/**
	 * Display name.
	 */
	private String displayName;

	/**
	 * Address with resource.
	 */
	private boolean hasResource;

	/**
	 * JID used for rooms and addresses with resource.
	 */
	private String jid;

	/**
	 * Last confirmed name, restored when a change is rejected.
	 */
	private String lastName;

	/**
	 * Synchronization pending mark.
	 */
	private boolean dirty;

	/**
	 * Sets the synchronization pending mark.
	 * @param	isPending	true if synchronization is pending
	 */
	public void setDirty(boolean isPending) {
		this.dirty = isPending;
	}

	/**
	 * Determines if synchronization is pending.
	 * @return	true if synchronization is pending
	 */
	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * Assign a temporary display name.
	 * @param	name	display name or nick name
	 */
	public void setDisplayName(String name) {
		this.displayName = name;
	}

	/**
	 * Retrieve a temporary display name.
	 * @return	display name
	 */
	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * Gets a new instance of this class.
	 * @param	jid	the address associated with the roster entry
	 */
	public RosterContact(String jid, String resourceId) {
		super(jid, resourceId);
		this.server = JidUtils.isServer(jid);
		if (this.server) {
			return;
		}
		this.hasResource = (-1 != jid.indexOf('/'));
		if (this.hasResource) {
			final String nickName = JidUtils.getResource(jid, "");
			super.setLabel(new StringBuffer(nickName).append('@')
				.append(JidUtils.getNode(jid)).toString());
		} else {
			this.room = JidUtils.isRoom(jid);
			if (this.room) {
				setJid("_");
				if (jid.equals(resourceId)) {
					super.setLabel(JidUtils.getNode(jid));
				}
			}
		}
	}

	/**
	 * Does nothing for roster contacts.
	 * @param	nodeName	node name
	 * @param	replyID	unique ID of the reply 
	 */
	public void handleUpdate(String nodeName, String replyID) {
	}

	/**
	 * Determines if the contact is addressable.
	 * @return	true if the contact is addressable
	 */
	public boolean isAddressable() {
		return this.hasResource || this.server;
	}

	/**
	 * Determines if the entry represents a room.
	 * @return	true if the entry represents a room
	 */
	public boolean isRoom() {
		return this.room;
	}

	/**
	 * Determines whether the entry is reachable.
	 * @return	true if the contact is reachable
	 */
	public boolean isReachable() {
		return !(this.room && !super.isReachable());
	}

	/**
	 * Set a new address.
	 * @param	jid	the new JID
	 */
	public void setJid(String jid) {
		if (!StringUtils.isEmpty(jid)) {
			this.jid = jid;
			if (!super.isOnline()) {
				this.lastName = this.jid;
			}
		}
	}

	/**
	 * Retrieves the address.
	 * @return	formated address string
	 */
	public String getJid() {
		return this.room || this.hasResource ? this.jid : super.getJid();
	}

	/**
	 * Status update. 
	 */
	/* package */ void markOffline() {
		setStatus((byte) 2, "");
	}

	/**
	 * Renames the contact.
	 * @param	session	session
	 * @param	oldJid	old JID
	 * @param	jid	new JID
	 */
	/* package */ void renameContact(Session session, String oldJid, String newJid) {
		RosterContact contact = this;
		while (contact.room) {
			if (contact.lastName.equals(oldJid)) {
				contact.setJid(newJid);
				contact.lastName = newJid;
			}
			final String roomName = JidUtils.normalize(new StringBuffer(
				contact.address).append('/').append(oldJid).toString());
			contact = (RosterContact) session.findContact(roomName);
			if (null == contact) {
				return;
			}
		}
		if (contact.hasResource) {
			contact.address = new StringBuffer(JidUtils
				.getBareJid(contact.address)).append('/').append(newJid).toString();
			contact.setLabel(new StringBuffer(newJid).append('@')
				.append(JidUtils.getNode(contact.address)).toString());
			contact.refresh();
		}
	}

	/**
	 * Status update. 
	 * @param	session	session
	 * @param	jid	JID
	 */
	/* package */ void updatePresence(Session session, String jid) {
		if (hasChat()) {
			session.getChat(this).setEditable(this.canEdit());
		}
		RosterEntry resource = findEntry(jid);
		if (null != resource) {
			setStatusLine(new StringBuffer(jid).append(": ")
				.append(StatusText.getLabel(resource.status)).toString());
		}
		if (this.jid.equals(jid)) {
			setStatus((byte) 1, super.statusText);
			session.roomJoined(super.address);
		}
	}

	/**
	 * Evaluates a contact error.
	 * @param	session	session
	 * @param	jid	JID
	 * @param	errorCode	integer error code
	 * @param	errorMessage	error message
	 */
	/* package */ void handleError(Session session, String jid,
		int errorCode, String errorMessage) {
		final boolean join = 1 == super.state;
		if (409 == errorCode) {
			if (!StringUtils.isEmpty(errorMessage)) {
				session.addNotification(new Notification(session,
					8, super.address, errorMessage));
			}
			if (!this.jid.equals(this.lastName)) {
				this.jid = this.lastName;
				return;
			}
		} else {
			session.addNotification(new Notification(session,
				8, super.address, errorMessage));
		}
		if (this.jid.equals(jid)) {
			if (join) {
				session.rejoin(this);
			} else {
				handleResult(session, jid, 0, null);
			}
		} else {
			handleResult(session, jid, 0, null);
		}
	}

	/**
	 * Evaluates a contact 'result' response.
	 * @param	session	session
	 * @param	jid	JID
	 * @param	statusCode	integer error code
	 * @param	statusMessage	error message
	 */
	/* package */ void handleResult(Session session, String jid,
		int statusCode, String statusMessage) {
		if (getJid().equals(jid)) {
			final boolean join = super.isOnline();
			if (join) {
				session.roomLeft(super.address);
			}
			String notice = null;
			if (301 == statusCode) {
				notice = "f4";
			} else if (307 == statusCode) {
				notice = "g4";
			} else if (404 == statusCode) {
				notice = "p0";
			}
			if (null != notice) {
				notice = Strings.get(notice);
				if (!StringUtils.isEmpty(statusMessage)) {
					notice = new StringBuffer(notice).append(" (")
						.append(statusMessage).append(")").toString();
				}
				notice = new StringBuffer(notice).append('.').toString();
				session.addNotification(new Notification(session,
					8, super.address, notice));
			}

			// Reset the status of all entries and refresh the room's occupants.
			for (int i = super.entries.size() - 1; 0 <= i; --i) {
				((RosterEntry) super.entries.elementAt(i)).status = (byte) 0;
			}
			final String prefix = new StringBuffer(super.address).append('/')
				.toString();
			final Vector contacts = ((ContactStore) session).items;
			for (int i = contacts.size() - 1; 0 <= i; --i) {
				final ContactListItem occupant = (ContactListItem) contacts
					.elementAt(i);
				if (occupant.address.startsWith(prefix)) {
					occupant.refresh();
				}
			}
			refresh();
			session.roomClosed(this);
		} else {
			String notice = null;
			if (301 == statusCode) {
				notice = "74";
			} else if (307 == statusCode) {
				notice = "84";
			}
			if (null != notice) {
				notice = Strings.get(notice);
				MessageSender.send(session, super.address, new StringBuffer(jid)
					.append(" ").append(notice).toString(), statusMessage);
			}
		}
		if (hasChat()) {
			session.getChat(this).setEditable(this.canEdit());
		}
		setStatusLine(new StringBuffer(jid).append(": ").append(
			StatusText.getLabel((byte) 0)).toString());
	}

	/**
	 * Gets a contact group name.
	 * @param	contactJid	JID
	 * @return	group name
	 */
	/* package */ String getGroup(String contactJid) {
		final int size = super.entries.size();
		for (int i = size - 1; 0 <= i; --i) {
			super.entries.elementAt(i);
		}
		final RosterEntry buddy = findEntry(contactJid);
		return null == buddy ? null : buddy.group;
	}

	/**
	 * Gets the type label for rooms and servers.
	 * @return	label for rooms and servers, otherwise null
	 */
	public String getIconKey() {
		if (this.room) {
			return Strings.get("Z0");
		} else if (this.server) {
			return Strings.get("01");
		}
		return null;
	}

	/**
	 * Updates the topic of the MUC room.
	 * @param	topic	topic string
	 */
	public void setTopic(String topic) {
		if (this.room && super.isOnline()) {
			setStatus((byte) 1, topic);
		}
	}

	/**
	 * Adds submenu commands depending on the roster contact status.
	 * @param	session	session
	 * @param	choices	reference to menu
	 */
	protected void addMenuItems(ContactStore session, ChoiceModel choices) {
		if (!session.isConnected()) {
			return;
		}
		if (this.server) {
			if (super.isOnline()) {
				choices.addEntryText("j0",
					1);
				choices.setSelectedIndex(1);
			} else {
				choices.addEntryText("Q",
					0);
				choices.addEntryText("x2",
					3);
				choices.addEntryText("U3",
					4);
				choices.setSelectedIndex(0);
			}
		}
		if (this.room) {
			if (super.isOnline()) {
				choices.addEntryText("o1",
					1040);
				choices.setSelectedIndex(1040);
			} else {
				choices.addEntryText("Q",
					6);
				choices.setSelectedIndex(6);
			}
			choices.addEntryText("v1",
				1037);
			choices.addEntryText("72",
				8);
		}
		if ((super.isOnline() && this.room && this.canEdit()) || this.hasResource) {
			addEditItems(choices);
		}
		if (this.hasResource || this.server) {
			choices.addEntryText("71",
				1012);
		}
		if (!this.hasResource) {
			choices.addEntryText("D1",
				1038);
		}
		if (super.isOnline() && !this.server) {
			choices.addEntryText("_4",
				1016);
		}
		if (this.hasResource) {
			addSubMenuItems(session, choices);
		}
	}

	/**
	 * Adds sub menu commands.
	 * @param	session	session
	 * @param	choices	reference to menu
	 */
	protected void addSubMenuItems(ContactStore session, ChoiceModel choices) {
		if (session.isConnected()) {
			if (this.room && super.isAuthorized()) {
				choices.addEntryText("c",
					9);
			}
			if (this.server) {
				if ((1 < session.accounts.size()) && !super.isAuthorized()) {
					choices.addEntryText("R1",
						1015);
				}
				if (!super.isRegistered()) {
					choices.addEntryText("H2",
						1004);
				}
				if (!session.accounts.isEmpty()) {
					choices.addEntryText("c",
						5);
				}
				choices.addEntryText("B2",
					11);
			}
		}

		// Items for contacts the session can reach.
		if (session.canContact(this)) {
			if (!this.hasResource) {
				choices.addEntryText("D2",
					1009);
			}
			choices.addEndMarker();
			choices.addEntryText("A2",
				1007);
		}
	}

	/**
	 * Get the nick name and or status text.
	 * @param	buddyName	the contacts JID
	 * @return	nick name or JID
	 */
	public String getNickname(String buddyName) {
		final RosterEntry buddy = findEntry(buddyName);
		return null == buddy ? buddyName : buddy.nickname;
	}

	/**
	 * Determines if the contact can be added or removed.
	 * @return	true if the item can be edted
	 */
	/* package */ boolean canEdit() {
		if (super.isOnline()) {
			if (this.room) {
				final RosterEntry entry
					= findEntry(getJid());
				return (null != entry) && (0 != entry.pending);
			}
			return true;
		}
		return (!this.hasResource);
	}

	/**
	 * Checks and updates the availability status of the contact.
	 * @param	session	session
	 */
	public void refreshSelection(ContactStore session) {
		if (super.isOnline() || this.hasResource || hasChat()) {
			super.refreshSelection(session);
		} else if (this.room && session.isConnected()) {
			new TaskScheduler(session, this).schedule(6);
		}
	}

	/**
	 * Determines if the item can be collapsed.
	 * @return	true if the item can be collapsed
	 */
	public boolean isCollapsible() {
		return false;
	}

	/**
	 * Updates the object with data from the group.
	 * @param	group	source container
	 */
	public void applyFrom(RosterContact group) {
		final String contactJid = JidUtils.getResource(
			super.address, "");
		final RosterEntry entry
			= null == group ? null : group.findEntry(contactJid);
		if (null == entry) {
			refresh();
			super.rosterIndex = -1;
		} else {
			if (super.entries.isEmpty()) {
				super.entries.addElement(entry);
			} else {
				super.entries.setElementAt(entry, 0);
			}
			setStatus(entry.status, entry.name);
			super.rosterIndex = entry.index;
		}
	}
}
