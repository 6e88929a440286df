package unnamed;

import java.util.Vector;

/**
 * A contact of an XMPP account; rooms and transports are IrcChannels. users holds the occupants
 * of a room.
 */
public class ChatTarget extends Contact {
    public Vector users = new Vector();
    /** Join state of a room; 0 while idle. */
    public byte state;
    /** Roster group. */
    public String group;

    public ChatTarget(IrcConnection connection, String contactId, String name) {
        this.owner = connection;
        this.target = JidUtils.normalize(contactId);
        this.name = StringUtils.isEmpty(name) ? contactId : name;
    }

    public final RosterEntry findUser(String nick) {
        for (int i = 0; i < this.users.size(); ++i) {
            RosterEntry user = (RosterEntry) this.users.elementAt(i);
            if (user.nickname.equals(nick)) {
                return user;
            }
        }
        return null;
    }

    /** The occupant with the nick, added when missing, gets the attributes and real id. */
    public final RosterEntry setMode(String nick, int index, byte attributes, String jid) {
        RosterEntry user = findUser(nick);
        if (null == user) {
            user = new RosterEntry();
            user.nickname = nick;
            user.index = this.users.size();
            this.users.addElement(user);
        }
        user.attributes = attributes;
        if (!StringUtils.isEmpty(jid)) {
            user.name = jid;
        }
        return user;
    }

    public String getDisplayName() {
        return getName();
    }

    public String getGroupName() {
        return this.group;
    }

    public boolean isJoinable() {
        return getOwner().isConnected();
    }

    /** Opens the chat. */
    public void join() {
        getListItem().open();
    }

    /** Closes the chat. */
    public void leave() {
        if (isListed()) {
            getListItem().hide();
        }
    }

    public void onDisconnect() {
        this.authState = AuthStatus.NONE;
        this.users.removeAllElements();
    }

    protected void setStatus(AuthStatus status) {
        this.authState = status;
    }

    /** Asks for the presence of a bare id; an occupant of a room gets a chat instead. */
    public void open() {
        if (-1 != this.target.indexOf('/')) {
            getListItem().open();
        } else {
            ((IrcConnection) this.owner).getHandler().send(
                    new ProtocolResponse("presence").setAttribute("to", this.target).setAttribute("type", "subscribe"));
        }
    }

    public void close() {
        leave();
    }

    public void handleEvent(ChatMessage event) {
        getListItem().add(event);
    }

    protected void fillMainMenu(ChoiceModel menu) {
        addContextMenu(menu);
        addAuthMenu(menu);
    }

    protected void fillSubMenu(ContactStore book, ChoiceModel menu) {
        addListEntries(book, menu);
    }
}
