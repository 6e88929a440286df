/*
 * Models one chat entry of an IRC connection. The constructor sorts the contact id into one of
 * three kinds: a status window, a qualified entry whose id contains '/', or a query whose id
 * JidUtils accepts as a nickname. Each method then branches on those flags. Query entries keep a
 * nick, a saved nick, a password and a moderated flag, which the user edits through one static
 * dialog that onCommand(8) opens and applyState reads and closes. Qualified entries copy their
 * roster record from the parent entry named by the id's prefix. Losing our own identity closes
 * every contact whose target begins with this target plus '/'.
 */
package unnamed;

import java.util.Vector;

public final class IrcChannel extends ChatTarget implements EventSink {

  public final void setModerated(final boolean mod) {
    moderated = mod;
  }

  public final boolean getModerated() {
    return moderated;
  }

  public final void sendMode(final String modeStr, final String victim) {
    ((IrcConnection) owner).getHandler().sendMode(target, modeStr, victim);
  }

  /**
   * Sends the name stored in the roster entry, not prevName, and sends nothing when no entry
   * exists or its name is null.
   */
  public final void renameUser(final String prevName, final String newName) {
    RosterEntry u;
    if ((u = findUser(prevName)) == null || u.name == null) return;
    ((IrcConnection) owner).getHandler().renameChannel(target, u.name, newName);
  }

  public final void setPassword(final String password) {
    this.password = password;
  }

  public final String getPassword() {
    return password;
  }

  /**
   * isStatus is set from target after the superclass constructor returns, so it reads the target
   * that constructor left.
   */
  private       boolean isQualified, query, isStatus = JidUtils.isStatusName(target);
  private       boolean moderated;
  private       String  password, nick, savedNick;
  /**
   * A single dialog shared by every instance. onCommand(8) sets it, applyState clears it, and
   * sendToDialog writes to it only while it is set.
   */
  private static MenuForm conference = null;

  public IrcChannel(final IrcConnection connection, final String contactId, final String name) {
    super(connection, contactId, name);
    if (isStatus) {
      isQualified = false;
      return;
    }
    // An id containing '/' is qualified. Its name becomes the normalized part, then '@', then the
    // id's suffix, and its state is copied from the parent.
    isQualified = -1 != contactId.indexOf('/');
    if (isQualified) {
      String suf = JidUtils.normalize(contactId, "");
      setName(suf + '@' + JidUtils.getSuffix(contactId));
      updateFromParent();
      return;
    }
    // For a nickname id, the nick starts as our own default name. The name is replaced by the id's
    // suffix only when the caller passed the id itself as the name.
    query = JidUtils.isNickName(contactId);
    if (query) {
      setNick(getDefaultName());
      if (contactId.equals(name)) setName(JidUtils.getSuffix(contactId));
    }
  }

  public final void handleTopic(final String nick, final String topic) {
  }

  public final void fillDefaults(final Icon[] alias) {
    if (!query) super.fillDefaults(alias);
  }

  /**
   * Falls back to the suffix of the connection's screen name when no own nickname is set.
   */
  private final String getDefaultName() {
    String nick = owner.ownInfo.nickname;
    if (StringUtils.isEmpty(nick)) nick = JidUtils.getSuffix(owner.screenName);
    return nick;
  }

  /**
   * A null or empty nick becomes the default name. savedNick only follows changes made while not
   * authorized, so handleNickError can go back to it.
   */
  public final void setNick(final String newNick) {
    nick = newNick;
    if (StringUtils.isEmpty(nick)) nick = getDefaultName();
    if (!isAuthorized()) savedNick = nick;
  }

  public final String getDisplayName() {
    if (query) return nick;
    return super.getDisplayName();
  }

  public final boolean isQuery() {
    return query;
  }

  public final boolean isJoinable() {
    // Only query entries ask the superclass. Every other kind is always joinable.
    if (query) if (!super.isJoinable()) return false;
    return true;
  }

  final void renameChannel(String oldName, String newName) {
    IrcChannel next;
    // Walks a chain of entries. A query entry updates its nick if it matched oldName, then moves
    // on to the contact normalize(target + "/" + oldName), stopping when there is none. The first
    // entry that is not a query ends the walk, and if it is qualified its target and name are
    // rewritten to newName first.
    for (IrcChannel channel = this; ; channel = next) {
      if (channel.query) {
        if (channel.nick.equals(oldName)) {
          channel.setNick(newName);
          // Set directly because setNick leaves savedNick alone once authorized.
          channel.savedNick = newName;
        }
        String id = JidUtils.normalize(channel.target + '/' + oldName);
        next = (IrcChannel) channel.owner.findContact(id);
        if (next == null) return;
        continue;
      }
      if (channel.isQualified) {
        channel.target = JidUtils.getPrefix(channel.target) + '/' + newName;
        channel.setName(newName + '@' + JidUtils.getSuffix(channel.target));
        channel.close();
      }
      return;
    }
  }

  /**
   * When the quitting nick is our own, the auth state moves to type 1 with its message kept, and
   * the connection is told the channel was left.
   */
  final void handleUserQuit(final String nick) {
    if (isListed()) getListItem().setEnabled(isVisible());
    RosterEntry channelUser = findUser(nick);
    if (isCurrent() && channelUser != null) {
      sendText(nick + ": " + owner.statuses.getStatusText(channelUser.status));
    }
    if (this.nick.equals(nick)) {
      AuthStatus auth = authState;
      authState = applyAuth(auth, (byte) 1, auth.getMessage());
      ((IrcConnection) owner).channelLeft(target);
    }
  }

  /**
   * With status 409, kick handling runs only when the auth type is not already 1. The nick is then
   * reset to savedNick, and the != test compares references. Any other status always posts the
   * text and runs kick handling.
   */
  final void handleNickError(final String nick, final int status, final String text) {
    if (409 == status) {
      if (1 != authState.getType()) handleKickOrBan(nick, 0, null);
      if (!StringUtils.isEmpty(text)) owner.postEvent(new Notification(owner, 8, target, text));
      if (savedNick != this.nick) this.nick = savedNick;
      else return;
    } else {
      owner.postEvent(new Notification(owner, 8, target, text));
      handleKickOrBan(nick, 0, null);
    }
  }

  final void handleKickOrBan(String nick, final int status, String info) {
    // Only a nick equal to our display name counts as losing our own place here. Any other nick
    // just gets an announcement.
    boolean identityLoss = getDisplayName().equals(nick);
    if (identityLoss) {
      if (isAuthorized()) ((IrcConnection) owner).removeChannel(target);
      final String intro = 301 == status ? "I was baned"
              : 307 == status ? "I was kicked"
              : 404 == status ? "Error"
              : null;
      if (intro != null) {
        if (!StringUtils.isEmpty(info)) info = intro + " (" + info + ")";
        else info = intro;
        info += '.';
        owner.postEvent(new Notification(owner, 8, target, info));
      }
      for (int i = 0; i < users.size(); i++) {
        ((RosterEntry) users.elementAt(i)).status = AuthStatus.NONE;
      }
      String prefix = target + '/';
      Vector vec = owner.contacts;
      int i = vec.size();
      for (--i; i >= 0; i--) {
        final Contact contact = (Contact) vec.elementAt(i);
        if (contact.target.startsWith(prefix)) contact.close();
      }
      close();
      owner.removeContact(this);
    } else {
      if (301 == status) {
        owner.announce(target, nick + " was baned", info);
      } else if (307 == status) {
        owner.announce(target, nick + " was kicked", info);
      }
    }
    // Runs in both branches, so the list item and the status line update even after this entry was
    // removed.
    if (isListed()) getListItem().setEnabled(isVisible());
    if (isCurrent()) {
      sendText(nick + ": " + owner.statuses.getStatusText(AuthStatus.NONE));
    }
  }

  /**
   * A query that is not authorized, on a live connection, opens the channel view on this target.
   * Otherwise it opens the affiliation list through command 1037.
   */
  public final void join() {
    if (query) {
      if (!isAuthorized() && owner.isConnected()) {
        ChannelView view = ((IrcConnection) owner).getChannelView();
        view.select(target);
        view.show();
      } else onCommand(1037);
      return;
    }
    if (isQualified) {
      String suf = JidUtils.getPrefix(target);
      String id = target;
      // id is reused: first the target's suffix, then the parent's stored name for that user.
      // Joining goes to that contact instead, and super.join runs only when no parent or user is
      // found.
      id = JidUtils.getSuffix(id);
      IrcChannel parent = (IrcChannel) owner.findContact(suf);
      if ((id = parent == null ? null : parent.findTargetName(id)) != null) {
        ((ChatTarget) owner.getOrCreate(id)).join();
        return;
      }
    }
    super.join();
  }

  final String findTargetName(final String id) {
    RosterEntry channelUser = (findUser(id));
    return channelUser == null ? null : (channelUser.name);
  }

  public final String getIcon() {
    // Query and status entries get translated icon keys. Every other kind returns null.
    if (query) return Language.translate("W0");
    if (isStatus) return Language.translate("Y0");
    return null;
  }

  /**
   * Only an authorized query takes the topic, as the message of an auth state of type 1.
   */
  public final void updateTopic(final String topic) {
    if (query) {
      if (isAuthorized())
        authState = applyAuth(authState, (byte) 1, topic);
    }
  }

  /**
   * Adds nothing while disconnected. Each entry's number is the command code that onCommand later
   * receives.
   */
  protected final void fillMainMenu(final ChoiceModel command) {
    if (!owner.isConnected()) return;
    if (isStatus) {
      if (isAuthorized()) {
        command.addEntry("h0", null, 1);
        command.setCursor(1);
      } else {
        command.addEntry("N", null, 0);
        command.addEntry("t2", null, 3);
        command.addEntry("N3", null, 4);
        command.setCursor(0);
      }
    }
    if (query) {
      if (isAuthorized()) {
        command.addEntry("h0", null, 7);
        command.addEntry("q1", null, 1037);
        command.setCursor(7);
      } else {
        command.addEntry("N", null, 6);
        command.setCursor(6);
      }
      command.addEntry("42", null, 8);
    }
    // && binds tighter than ||, so this reads (authorized and query and visible) or qualified.
    if (isAuthorized() && query && isVisible() || isQualified) {
      addAuthMenu(command);
    }
    if (isQualified || isStatus) {
      command.addEntry("41", null, 1012);
    }
    if (isQualified) {
      fillSubMenu(owner, command);
    } else {
      command.addEntry("x1", null, 1038);
    }
    if (isAuthorized() && !isStatus) {
      command.addEntry("T3", null, 1016);
    }
  }

  /**
   * The first group of entries needs a live connection. The second needs this entry to be in the
   * book, and the y2 entry plus its terminator are left out for qualified entries.
   */
  protected final void fillSubMenu(final ContactStore book, final ChoiceModel menu) {
    if (book.isConnected()) {
      if (query && isHidden()) {
        menu.addEntry("c", null, 9);
      }
      if (isStatus) {
        if (1 < book.groups.size() && !isHidden()) {
          menu.addEntry("M1", 1015);
        }
        if (!isAllowed()) menu.addEntry("C2", 1004);
        menu.addEntry("c", null, 5);
        menu.addEntry("w2", 11);
      }
    }
    if (book.contains(this)) {
      if (!isQualified) {
        menu.addEntry("y2", 1009);
        menu.addTerminator();
      }
      menu.addEntry("v2", 1007);
    }
  }

  /**
   * Qualified entries store the status directly and status entries pass it to the superclass.
   * Queries ignore it.
   */
  protected final void setStatus(final AuthStatus contactStatus) {
    if (isQualified) {
      authState = contactStatus;
    } else if (isStatus) {
      super.setStatus(contactStatus);
    }
  }

  /**
   * Falls back to the raw name when no roster entry matches.
   */
  public final String toDisplayName(final String name) {
    final RosterEntry user = findUser(name);
    return user == null ? name : user.nickname;
  }

  /**
   * Example: target "#a" and nick "bob" look up normalize("#a/bob"). When that contact is missing
   * it is created and added as temporary before being joined.
   */
  protected final void openChannel(final String nick) {
    String id = JidUtils.normalize(target + '/' + nick);
    IrcChannel channel = (IrcChannel) owner.findContact(id);
    if (channel == null) {
      channel = (IrcChannel) owner.getOrCreate(id);
      owner.addTemporary(channel);
    }
    channel.join();
  }

  /**
   * An authorized query is visible only while its own roster entry exists with non-zero
   * attributes. When not authorized, only non-qualified entries are visible.
   */
  public final boolean isVisible() {
    if (isAuthorized()) {
      if (query) {
        final RosterEntry user = findUser(getDisplayName());
        return user != null && 0 != user.attributes;
      }
      return true;
    }
    return !isQualified;
  }

  /**
   * An unauthorized, unlisted query leaves by re-identifying through command 6, and only while
   * connected.
   */
  public final void leave() {
    if (isAuthorized() || isQualified || isListed()) super.leave();
    else if (query) {
      if (owner.isConnected()) onCommand(6);
    }
  }

  public final boolean isPersistent() {
    return isQualified || isStatus;
  }

  public final boolean isRemovable() {
    return false;
  }

  /**
   * Handles the command codes added by the menu builders above. Unknown codes do nothing.
   */
  protected final void onCommand(final int mode) {
    final IrcConnection connection = (IrcConnection) this.owner;
    switch (mode) {
      case 0:
        connection.getHandler().remove(this);
        Application.getInstance().refresh();
        break;
      case 1:
        connection.getHandler().partChannel(target);
        Application.getInstance().refresh();
        break;
      case 6:
        identify();
        getListItem().updateText();
        break;
      case 3:
        connection.getHandler().setIgnored(target);
        break;
      case 4:
        connection.getHandler().setBlocked(target);
        connection.getHandler().closeChannel(target);
        Application.getInstance().refresh();
        break;
      case 5: {
        final RenameTask task = new RenameTask(owner);
        task.setSuffix(target);
        task.setMode((byte) 1);
      }
      break;
      case 7:
        // Parts the target-plus-own-nick id, then runs kick handling with status 0, which posts no
        // notification and removes this entry, before removing the remaining children.
        if (!isAuthorized()) break;
        connection.getHandler().partChannel(target + '/' + getDisplayName());
        handleKickOrBan(getDisplayName(), 0, null);
        removeChildren();
        Application.getInstance().refresh();
        break;
      case 8: {
        final IrcChannel channel = this;
        // Field indexes 0, 1 and 2 must match the ones applyState reads back. The moderated
        // checkbox is only present when the entry is not hidden.
        final MenuForm dialog = (conference = new MenuForm("conference", "Z1", "y", channel));
        dialog.addField(0, "V1", channel.nick, 32, 0);
        dialog.addField(1, "c2", channel.password, 32, 0);
        if (!channel.isHidden()) {
          dialog.addCheckbox(2, "t", channel.moderated);
        }
        dialog.refresh();
        dialog.show();
        if (!JidUtils.isChannel(channel.target)) {
          ((IrcConnection) channel.owner).getHandler().requestNames(channel.target);
        }
      }
      break;
      case 9:
        owner.removeContact(this);
        Application.getInstance().refresh();
        break;
      case 1037:
        new AffiliationList((IrcConnection) owner, this).show();
        break;
      default:
        break;
    }
  }

  /**
   * An authorized query parts its target before the superclass disconnect logic runs.
   */
  public final void onDisconnect() {
    if (isAuthorized() && query) {
      ((IrcConnection) owner).getHandler().partChannel(target);
    }
    super.onDisconnect();
  }

  static void sendToDialog(final String text) {
    if (conference != null) {
      conference.addText("c0", text);
    }
  }

  /**
   * Sets our own mode, moves the auth state to type 2 with its message kept, and removes this
   * entry from the handler. NickServ lines are sent only for channel targets with a non-empty
   * password. Example: "#x%srv" sends to "srv/NickServ".
   */
  public final void identify() {
    final IrcConnection connection = (IrcConnection) this.owner;
    final String prevTarget = target;
    setMode(nick, 0, (byte) 1, "");
    authState = applyAuth(authState, (byte) 2, authState.getMessage());
    final ProtocolConnection streamHandler = connection.getHandler();
    streamHandler.remove(this);
    if (JidUtils.isChannel(prevTarget) && !StringUtils.isEmpty(password)) {
      // the part after '%' names the server
      final String suf = prevTarget.substring(prevTarget.indexOf('%') + 1) + "/NickServ";
      streamHandler.sendRaw(suf, "/quote NickServ IDENTIFY " + password);
      streamHandler.sendRaw(suf, "IDENTIFY " + password);
    }
  }

  /**
   * Reacts only to the shared dialog. A confirmed query reads the nick, password and moderated
   * flag back, and re-identifies when it is authorized and the nick changed. Cancel or confirm,
   * the dialog is always closed and cleared.
   */
  public final void applyState(final BaseListView form, final boolean result) {
    if (conference == form) {
      if (result) {
        if (query) {
          final String nick = this.nick;
          setNick(conference.getString(0));
          moderated = !isHidden() && conference.isChecked(2);
          password = conference.getString(1);
          if (!isHidden()) {
            ((IrcConnection) owner).getHandler().refreshUsers();
          }
          if (isAuthorized() && !nick.equals(this.nick)) {
            identify();
          }
        }
        Application.getInstance().refresh();
      }
      conference.close();
      conference = null;
    }
  }

  private final void removeChildren() {
    Vector vec = owner.contacts;
    String prefix = target + '/';
    int i = vec.size();
    // Runs from the end so that removing an element does not shift the entries still to be
    // visited. Positioned contacts are kept.
    for (--i; i >= 0; i--) {
      final ChatTarget contact = (ChatTarget) vec.elementAt(i);
      if (contact.target.startsWith(prefix) && !contact.isPositioned()) owner.removeContact(contact);
    }
  }

  /**
   * Finds the parent by the target's prefix and looks up the normalized nick in its roster. With
   * no match this entry closes and its state drops to 0. Otherwise the roster record fills slot 0
   * of users, added first if the list is empty, and its status and pending value are copied.
   */
  public final void updateFromParent() {
    if (!isQualified) return;
    final String id = target;
    final String nick = JidUtils.normalize(id, "");
    final IrcChannel parent = (IrcChannel) owner.findContact(JidUtils.getPrefix(id));
    final RosterEntry user = parent == null ? null : parent.findUser(nick);
    if (user == null) {
      close();
      state = 0;
      return;
    }
    if (users.isEmpty()) users.addElement(user);
    users.setElementAt(user, 0);
    authState = user.status;
    state = user.pending;
  }

}
