/*
 * Lists the occupants of a chat room as group titles, each followed by the members whose
 * affiliation bits match, and turns selections and keys into room actions. rebuildItems fills the
 * shared items vector. getItemCount, getItemHeight, paintItem and getSelectedName all index that
 * vector by cursor position, so an index points at either a String header or a RosterEntry.
 * onCommand runs every action, including the entries of the context menu it builds, because that
 * menu reports choices back through writeSection. The viewer's own affiliation is read once in the
 * constructor and decides whether moderation entries appear.
 */
package unnamed;

import java.util.Vector;

// members of a conference room, grouped by affiliation
public final class AffiliationList extends BaseListView implements EventSink {
	private IrcConnection roster;
	private IrcChannel room;
	/**
	 * getSelectedName tells the two kinds of element apart by type.
	 */
	private Vector items=new Vector();	// group titles (String) and members (RosterEntry)

	private static IconSet affiliationIcon=IconSet.load("/jabber-affiliations.png");

	/**
	 * Reused for each painted member, so drawing allocates no arrays.
	 */
	private final Icon[] iconSlots=new Icon[2];

	private final Icon[] extraSlots=new Icon[1];

	private int affiliation;

	public AffiliationList(IrcConnection r, IrcChannel room) {
		super(room.getTitle());

		roster=r;
		this.room=room;

		// Computed only here, so the menu reflects the affiliation held when the list was opened.
		affiliation=getAffiliationOf(this.room.getDisplayName());
		rebuildItems();
	}

	protected final int getItemCount() {
		return items.size();
	}

	private String getSelectedName() {
		int index=cursor;
		// Covers a cursor of -1 or one past the end, for example when the list is empty.
		if(index<0||items.size()<=index) return null;

		Object item=items.elementAt(index);
		if(item instanceof RosterEntry) return ((RosterEntry)item).nickname;
		else return null;	// header
	}

	protected final void onCommand(int item) {
		switch(item) {	// Context menu:
		case 0: {	// put the nick into the chat input
			String nick=getSelectedName();
			if(nick==null) return;

			ContactRenameForm chat=Application.getInstance().getRenameForm();
			Option input=chat.input;

			String txt;
			// Text is appended only when the chat form shows this same room and already holds
			// text. Otherwise the nick goes to the room item as a TextInsertEvent.
			if((room==chat.contact) && (!StringUtils.isEmpty(txt=input.getText()))) {
				// append to the text being typed
				String sep=Option.getSeparator();

				if (!txt.endsWith(sep)) {
					// With a one-character separator such as " ", the text "hi" becomes "hi " and
					// then "hi bob ". A longer separator is skipped when the text already ends in
					// a space, which then gets just one more space.
					if(1==sep.length())
						txt+=sep;
					else
						txt+=(txt.endsWith(" ")? " ":sep);
				}
				// Keeps a comma-style list going: with sep " ", "alice, " becomes "alice, bob, ".
				if(txt.endsWith(","+sep))
					txt+=nick+","+sep;
				else
					txt+=nick+sep;

				// set into input field
				input.setText(txt);
				input.show();
			}
			else room.getListItem().activate(new TextInsertEvent(nick));
		}
		break;
		case 1: {
			String nick=getSelectedName();
			if(nick==null) return;

			// check contacts
			String cid=JidUtils.normalize(room.getId()+"/"+nick);
			// The room address joined to the nick is looked up first, and a new contact is created
			// and added only if none exists.
			IrcChannel c=(IrcChannel)roster.findContact(cid);
			if(c==null) {
				c=(IrcChannel)roster.getOrCreate(cid);
				roster.addContact(c);
			}
			c.open();
		}
		break;
		case 2: {
			String nick=getSelectedName();
			if(nick==null) return;

			String cid=JidUtils.normalize(room.getId()+"/"+nick);
			roster.unsubscribe(roster.getOrCreate(cid));
		}
		break;
		case 3: {
			String nick=getSelectedName();
			if(nick==null) return;

			roster.showInfo(resolveContact(nick));
		}
		break;
		case 4: {
			String nick=getSelectedName();
			if(nick==null) return;

			KeyBindings.copyText(nick);
			close();	// back to chat
		}
		break;
		case 5: {
			String nick=getSelectedName();
			if(nick==null) return;

			// kick
			setRole(nick, "none");
			rebuildItems();
			close();
		}
		break;
		case 6: {
			String nick=getSelectedName();
			if(nick==null) return;

			// ban by real JID
			RosterEntry user;
			// A ban needs the occupant's real address in user.name. Without it nothing is sent,
			// but the list is still rebuilt and closed.
			if((user=room.findUser(nick))!=null && user.name!=null)
				roster.getHandler().setAffiliation(room.getId(), user.name, "outcast");

			rebuildItems();
			close();
		}
		break;
		case 7: {
			String nick=getSelectedName();
			if(nick==null) return;

			setRole(nick, "visitor");
			rebuildItems();
			close();
		}
		break;
		case 8: {
			String nick=getSelectedName();
			if(nick==null) return;

			setRole(nick, "participant");
			rebuildItems();
			close();
		}
		break;
		case 1048594: {
			// Refreshes only while the room is authorized.
			if(room.isAuthorized()) refresh();
		}
		break;
		case 1048592: close();
		break;
		case 1048593: {
			ChoiceModel menu=new ChoiceModel();

			// selections come back to onCommand
			menu.listener=this;

			String nick=getSelectedName();
			if(nick!=null) {
				if (room.isAuthorized())
					menu.addEntry("J2", 0);

				menu.addEntry("l4", 1);
				menu.addEntry("71", 2);
				menu.addEntry("34", 3);
				menu.addEntry("W", 4);

				// Moderation entries appear only when the viewer's affiliation bits equal 32, and
				// never for targets that also have 32.
				if (32==affiliation) {
					int nickAff=getAffiliationOf(nick);

					if(32!=nickAff) {	// not for owners
						// Targets with 16 are offered command 7, which sets the role "visitor".
						// All others get command 8, which sets "participant".
						if(16==nickAff)
							menu.addEntry("n4", 7);
						else
							menu.addEntry("m4", 8);

						// kick
						menu.addEntry("o4", 5);
						// ban
						menu.addEntry("p4", 6);
					}
				}
			}

			// menu
			new ChoiceScreen(menu).show();
		}
		break;
		default: ;
		}
	}

	protected final void onKey(int key,int gameKey,int type) {
		// A header yields a null nick, so the command is handled without a contact.
		if ((0!=KeyBindings.getCommand(key))) {
			String nick=getSelectedName();

			Contact relatedContact=(null==nick ? null : resolveContact(nick));	// may null

			if (KeyBindings.handleCommand(roster,relatedContact, key, gameKey)) {
				return;	// handled, skip default
			}
		}

		super.onKey(key,gameKey,type);
	}

	private void rebuildItems() {
		layoutChanged = true;
		// The old cursor is restored by index after refilling, so it may land on a different row
		// if the groups changed size.
		int itemIdx=cursor;

		items.removeAllElements();

		addGroup("z1", (byte)32);	// 2(32):owner
		addGroup("A1", (byte)16);	// 1(16):admin
		addGroup("B1", (byte)0);	// 0 : member +others

		setSelectedIndex(itemIdx);

		super.refresh();
	}

	private int getAffiliationOf(String nick) {
		RosterEntry item;
		byte attributes;
		// Occupants that cannot be found count as 0 and fall into the last group.
		if((item=room.findUser(nick))==null) attributes=0;
		else attributes=item.attributes;

		// For example, attributes 0x23 give 0x20, which is 32.
		return attributes&0x30;	// affiliation bits
	}

	private void addGroup(String title, byte affiliationValue) {
		// header
		items.addElement(Language.translate(title));

		// members of a group
		Vector all=room.users;
		RosterEntry user;
		boolean added=false;
		for(int i=0;i<all.size();i++) {
			user=(RosterEntry)all.elementAt(i);
			// The mask yields 0, 16, 32 or 48. Only the three values passed by rebuildItems get a
			// group.
			if((user.attributes&0x30)==affiliationValue) {
				items.addElement(user);
				added=true;
			}
		}

		// The header added above is dropped again when no member matched, so empty groups never
		// show.
		if(!added) items.removeElementAt(items.size()-1);	// header
	}

	protected final int getItemHeight(int index) {
		Object item=items.elementAt(index);
		if(item instanceof RosterEntry) {// member
			RosterEntry user=(RosterEntry)item;
			// The font height plus one is raised to the taller of the mood and flag icons, then to
			// the layout minimum.
			int height=fonts[0].getHeight()+1;

			Icon icon;
			if((icon=roster.moodIcons.getIcon(user.mood))!=null)
				height=Math.max(height, icon.height);

			if((icon=roster.flagIcons.getIcon(user.flag))!=null)
				height=Math.max(height, icon.height);

			return Math.max(height, LayoutConstants.minItemHeight);
		}
		// else header
		return fonts[1].getHeight()+1;
	}

	protected final void paintItem(Canvas g,int index,int top,int width,int height,int from,int to) {
		g.setColor((byte)0x01);

		Object item=items.elementAt(index);
		if(item instanceof RosterEntry) {	// member
			RosterEntry user=(RosterEntry)item;

			g.setFont(fonts[0]);

			iconSlots[0]=roster.flagIcons.getIcon(user.flag);	// flag
			// The icon index comes from the low two bits, not the affiliation bits used for
			// grouping.
			iconSlots[1]=affiliationIcon.getIcon((user.attributes)&0x03);

			extraSlots[0] = roster.moodIcons.getIcon(user.mood);	// moodIcon

			g.drawEntry(iconSlots, user.nickname, extraSlots, 2, top, width, height);
		} else {	// header
			String title=(String)item;

			g.setFont(fonts[1]);

			g.drawText(title, 2, top, width, height);
		}
	}


	// contact for an occupant of this room
	private Contact resolveContact(String nick) {
		// The same normalized "room/nick" address is built for private chats and removals.
		String jid=JidUtils.normalize(room.getId()+"/"+nick);

		// from repository
		return roster.getOrCreate(jid);
	}

	// changes the role of an occupant of this room
	private void setRole(String nick, String role) {
		roster.getHandler().setRole(room.getId(), nick, role);
	}

	/** Entries of the menu come back to onCommand. */
	public final void writeSection(LayoutConstants screen, ChoiceModel menu, int id) {
		// Forwards the chosen entry id, so menu choices run through the same switch as direct
		// commands.
		onCommand(id);
	}
}
