package unnamed;

import java.util.Vector;

// members of a conference room, grouped by affiliation
public final class AffiliationList extends BaseListView {
	private Repository roster;
	private PathNode room;
	private Vector items=new Vector();	// group titles (String) and members (FileState)

	private static Icon affiliationIcon=Icon.load("/jabber-affiliations.png");

	private final CellMetrics[] iconSlots=new CellMetrics[2];

	private final CellMetrics[] extraSlots=new CellMetrics[1];

	private int affiliation;

	public AffiliationList(Repository r, PathNode room) {
		super(room.getTitle());

		roster=r;
		this.room=room;

		// Your own affiliation is read once here, so the moderation entries in the menu follow the
		// value from when the list was opened.
		affiliation=getAffiliationOf(this.room.getMyNick());
		rebuildItems();
	}

	protected final int getItemCount() {
		return items.size();
	}

	private String getSelectedName() {
		int index=selectedIndex;
		// Returns null for headers and out-of-range indexes, and every action then stops.
		if(index<0||items.size()<=index) return null;

		Object oa=items.elementAt(index);
		if(oa instanceof FileState) return ((FileState)oa).nick;
		else return null;	// header
	}

	protected final void handleAction(int item) {
		switch(item) {	// Context menu:
		case 0: {	// put the nick into the chat input
			String nick=getSelectedName();
			if(nick==null) return;

			ChatScreen chat=AppContext.getInstance().getChatScreen();
			Option input=chat.input;

			String txt;
			// Appending only happens when the chat screen shows this room and its input is not
			// empty; otherwise the nick goes to the room's conversation.
			if((room==chat.room) && (!StringUtil.isEmpty(txt=input.getText()))) {
				// append to the text being typed
				String sep=Option.getSeparator();

				// Example: with separator " ", "Bob" becomes "Bob " and then "Bob Ann ".
				if (!txt.endsWith(sep)) {
					if(1==sep.length())
						txt+=sep;
					else
						txt+=(txt.endsWith(" ")? " ":sep);
				}
				// If the text already ends in a comma and separator, the new nick gets one too:
				// "Bob, " becomes "Bob, Ann, ".
				if(txt.endsWith(","+sep))
					txt+=nick+","+sep;
				else
					txt+=nick+sep;

				// set into input field
				input.setText(txt);
				((TextWidget)input).activate();
			}
			else roster.getConversation(room).appendNick(nick);
		}
		break;
		case 1: {
			String nick=getSelectedName();
			if(nick==null) return;

			// check contacts
			String cid=JidUtil.normalize(room.getJid()+"/"+nick);
			PathNode c=(PathNode)roster.findContact(cid);
			// An unknown occupant is created and added to the roster before it is opened.
			if(c==null) {
				c=(PathNode)roster.getContact(cid);
				roster.addContact(c);
			}
			c.open((ContactHandler)roster);
		}
		break;
		case 2: {
			String nick=getSelectedName();
			if(nick==null) return;

			String cid=JidUtil.normalize(room.getJid()+"/"+nick);
			roster.unsubscribe(roster.getContact(cid));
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

			KeyBindings.copyText(display, nick);
			back();	// back to chat
		}
		break;
		case 5: {
			String nick=getSelectedName();
			if(nick==null) return;

			// kick
			setAffiliation(nick, "none");
			rebuildItems();
			back();
		}
		break;
		case 6: {
			String nick=getSelectedName();
			if(nick==null) return;

			// ban by real JID
			FileState ibs;
			// Without a real JID no ban is sent, but the list is still rebuilt.
			if((ibs=room.findOccupant(nick))!=null && ibs.realJid!=null)
				roster.getConference().setAffiliation(room.getJid(), ibs.realJid, "outcast");

			rebuildItems();
			back();
		}
		break;
		case 7: {
			String nick=getSelectedName();
			if(nick==null) return;

			setAffiliation(nick, "visitor");
			rebuildItems();
			back();
		}
		break;
		case 8: {
			String nick=getSelectedName();
			if(nick==null) return;

			setAffiliation(nick, "participant");
			rebuildItems();
			back();
		}
		break;
		case 1048594: {
			if(room.needsUpdate()) refresh(0);
		}
		break;
		case 1048592: dismiss();
		break;
		case 1048593: {
			ChoiceModel menu=new ChoiceModel();

			// selections come back to handleAction
			menu.listener=new ActionHandler(this);

			String nick=getSelectedName();
			if(nick!=null) {
				if (room.needsUpdate())
					menu.addEntry2("J2", 0);

				menu.addEntry2("l4", 1);
				menu.addEntry2("71", 2);
				menu.addEntry2("34", 3);
				menu.addEntry2("W", 4);

				// The kick, ban and role entries appear only when your own affiliation bits are 32
				// and the selected member's are not.
				if (32==affiliation) {
					int nickAff=getAffiliationOf(nick);

					if(32!=nickAff) {	// not for owners
						// A member whose bits are 16 is offered action 7, which sets the role
						// "visitor"; any other member is offered action 8, "participant".
						if(16==nickAff)
							menu.addEntry2("n4", 7);
						else
							menu.addEntry2("m4", 8);

						// kick
						menu.addEntry2("o4", 5);
						// ban
						menu.addEntry2("p4", 6);
					}
				}
			}

			// menu
			PopupDisplay.show(menu);
		}
		break;
		default: ;
		}
	}

	protected final void handleKeyPress(int keyCode,int t,int gameKeyCode) {
		if ((0!=KeyBindings.getCommand(keyCode))) {
			String action=getSelectedName();

			Contact relatedContact=(null==action ? null : resolveContact(action));	// may null

			if (KeyBindings.handleCommand(roster,relatedContact, keyCode, gameKeyCode)) {
				return;	// handled, skip default
			}
		}

		super.handleKeyPress(keyCode,t,gameKeyCode);
	}

	private void rebuildItems() {
		layoutChanged = true;
		int itemIdx=selectedIndex;

		items.removeAllElements();

		addGroup("z1", (byte)32);	// 2(32):owner
		addGroup("A1", (byte)16);	// 1(16):admin
		addGroup("B1", (byte)0);	// 0 : member +others

		// The selection is restored by index, not by member, so after a rebuild it can land on a
		// different occupant or on a header.
		setSelectedIndex(itemIdx);

		super.relayout();
	}

	private int getAffiliationOf(String nick) {
		FileState item;
		byte presence;
		// An occupant that isn't found counts as 0 and falls into the last group.
		if((item=room.getOccupant(nick))==null) presence=0;
		else presence=item.attributes;

		return presence&0x30;	// affiliation bits
	}

	private void addGroup(String title, byte affiliationValue) {
		// header
		items.addElement(Messages.get(title));

		// members of a group
		Vector all=((ItemModel)room).members;
		FileState ibs;
		boolean added=false;
		for(int i=0;i<all.size();i++) {
			ibs=(FileState)all.elementAt(i);
			// Members are grouped by the 0x30 bits alone, compared with the value passed by
			// rebuildItems.
			if((ibs.attributes&0x30)==affiliationValue) {
				items.addElement(ibs);
				added=true;
			}
		}

		// A group with no matching members loses its header, so empty groups never show and a room
		// with no members gives an empty list.
		if(!added) items.removeElementAt(items.size()-1);	// header
	}

	protected final int getItemHeight(int index) {
		Object oa=items.elementAt(index);
		if(oa instanceof FileState) {// member
			FileState ibs=(FileState)oa;
			int duty=fonts[0].getHeight()+1;

			CellMetrics icon;
			if((icon=roster.moodIcons.get(ibs.mood))!=null)
				duty=Math.max(duty, icon.height);

			if((icon=roster.flagIcons.getIcon(ibs.flag))!=null)
				duty=Math.max(duty, icon.height);

			return Math.max(duty, LayoutConstants.minItemHeight);
		}
		// else header
		return fonts[1].getHeight()+1;
	}

	protected final void paintItem(Canvas g,int index,int x,int y,int w,int h,int str) {
		g.setColorIndex((byte)0x01);

		Object oa=items.elementAt(index);
		if(oa instanceof FileState) {	// member
			FileState ibs=(FileState)oa;

			g.setFont(fonts[0]);

			iconSlots[0]=roster.flagIcons.getIcon(ibs.flag);	// flag
			// The icon comes from the low two attribute bits, not from the 0x30 bits used for
			// grouping.
			iconSlots[1]=affiliationIcon.get((ibs.attributes)&0x03);

			extraSlots[0] = roster.moodIcons.get(ibs.mood);	// moodIcon

			g.drawEntry(iconSlots, ibs.nick, extraSlots, 2, x, y, w);
		} else {	// header
			String t=(String)oa;

			g.setFont(fonts[1]);

			g.drawText(t, 2, x, y, w);
		}
	}


	// contact for an occupant of this room
	private Contact resolveContact(String res) {
		String jid=JidUtil.normalize(room.getJid()+"/"+res);

		// from repository
		return roster.getContact(jid);
	}

	// changes the role of an occupant of this room
	private void setAffiliation(String userJid, String aff) {
		roster.getConference().setRole(room.getJid(), userJid, aff);
	}
}
