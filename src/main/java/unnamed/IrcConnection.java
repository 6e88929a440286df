/*
 * Runs an XMPP account over a ProtocolConnection: connect starts a thread whose run opens the
 * socket, logs in, fetches the roster and then loops, passing each stanza read to handleStanza,
 * which routes presence, message and iq stanzas to private handlers. The field current marks the
 * live stream; disconnect clears it so the reading loop and its error handling drop out, while
 * handler keeps the last stream for every outgoing send. Profile card requests are matched to
 * their replies through the cards table, keyed by iq id. Ids with no '@', conference rooms and ids
 * carrying a resource become IrcChannel objects; all other ids become ChatTarget.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Account of the XMPP protocol: the stream, the roster, rooms with their occupants, transports,
 * and the profile cards.
 */
public final class IrcConnection extends ContactStore implements Runnable {
    public IconSet flagIcons = IconSet.load("/flags.png");
    public IconSet moodIcons = IconSet.load("/moods.png");
    /**
     * Set at the start of run and, unlike current, not cleared by disconnect; every send in this
     * class goes through it.
     */
    private ProtocolConnection handler;
    /** The stream being read; null once it ends or is replaced. */
    private ProtocolConnection current;
    private ChannelView channelView = new ChannelView(this);
    /**
     * Pending profile card requests, iq id to the ContactItem that the vCard reply fills; an entry
     * is removed when its reply arrives.
     */
    private Hashtable cards = new Hashtable();

    public IrcConnection(Account account) {
        super(account, IconSet.load("/status.png"));
    }

    public final ProtocolConnection getHandler() {
        return this.handler;
    }

    public final ChannelView getChannelView() {
        return this.channelView;
    }

    public final void connect() {
        // Clearing current first makes any old reader thread stop after its next read, and its
        // catch block skips onError because its stream is no longer current.
        disconnect();
        // Marks the account as connecting before the thread reports 30, 60 and 100.
        this.progress = 1;
        new Thread(this).start();
        Application.getInstance().updateContactList();
    }

    public final void disconnect() {
        ProtocolConnection h = this.current;
        // Cleared before the stream is closed, so the reading thread, which fails or returns once
        // the stream closes, sees that it was replaced and reports nothing.
        this.current = null;
        for (int i = 0; i < this.contacts.size(); ++i) {
            ((ChatTarget) this.contacts.elementAt(i)).onDisconnect();
        }
        // Null when no run has started yet or when the error path already dropped the stream.
        if (null != h) {
            h.disconnect();
        }
        this.progress = 0;
        this.presence = AuthStatus.NONE;
        refreshCounters(0);
    }

    /** Signs on, reads the roster, then hands every stanza to handleStanza. */
    public final void run() {
        ProtocolConnection h = new ProtocolConnection(this);
        try {
            String domain = JidUtils.getDomain(this.account.login);
            String host = StringUtils.isEmpty(this.account.server) ? domain + ":5222" : this.account.server;
            this.handler = h;
            // Both fields are set before opening, so a disconnect during open or login already
            // detaches this stream.
            this.current = h;
            h.open(domain, "socket://" + host);
            setProgress(30);
            // Logs in with the node of the login as user name and "mobile" as resource.
            h.login(JidUtils.getSuffix(this.account.login), this.account.password, "mobile");
            setProgress(60);
            ProtocolResponse roster = h.request(new ProtocolResponse("iq").setAttribute("type", "get")
                    .add(new ProtocolResponse("query").setAttribute("xmlns", "jabber:iq:roster")));
            // readRoster also accepts a reply without a query child and then saves empty lists.
            readRoster(roster.findChild("query"));
            h.send(new ProtocolResponse("presence"));
            setProgress(100);
            // Runs until disconnect or a new connect replaces current; the check happens after
            // each read returns.
            while (h == this.current) {
                handleStanza(h.read());
            }
        } catch (Exception e) {
            // Only the stream that is still current reports its failure; any exception other than
            // BrowserException is wrapped into a generic BrowserException.
            if (h == this.current) {
                this.current = null;
                h.disconnect();
                onError(e instanceof BrowserException ? (BrowserException) e : new BrowserException(120, 6));
            }
        }
    }

    /**
     * Builds the group and contact lists afresh from the roster reply and hands both to
     * saveContacts together.
     */
    private void readRoster(ProtocolResponse query) {
        Vector newGroups = new Vector();
        Vector newContacts = new Vector();
        for (int i = 0; null != query && i < query.children.size(); ++i) {
            ProtocolResponse item = query.childAt(i);
            String jid = item.getAttribute("jid");
            ChatTarget c = (ChatTarget) getOrCreate(jid);
            c.setName(item.getAttribute("name"));
            c.setHidden(false);
            c.group = item.childText("group");
            if (null != c.group) {
                ContactGroup g = null;
                // Groups are shared by title and numbered from 1 in order of first use: items in
                // "Work", "Home", "Work" give two groups with indexes 1 and 2.
                for (int j = 0; j < newGroups.size() && null == g; ++j) {
                    if (((ContactGroup) newGroups.elementAt(j)).title.equals(c.group)) {
                        g = (ContactGroup) newGroups.elementAt(j);
                    }
                }
                if (null == g) {
                    g = createGroup(c.group);
                    g.setIndex(newGroups.size() + 1);
                    newGroups.addElement(g);
                }
                c.setGroup(g);
            }
            // Flag 2 is set on every non-channel contact whose subscription is neither "both" nor
            // "to"; authorize clears it again.
            c.setFlag((byte) 2, !"both".equals(item.getAttribute("subscription"))
                    && !"to".equals(item.getAttribute("subscription")) && !(c instanceof IrcChannel));
            newContacts.addElement(c);
        }
        saveContacts(newGroups, newContacts);
    }

    public final Contact createContact(String id) {
        if (JidUtils.isStatusName(id) || JidUtils.isNickName(id) || -1 != id.indexOf('/')) {
            return new IrcChannel(this, id, id);
        }
        ChatTarget c = new ChatTarget(this, id, id);
        c.setHidden(true);
        return c;
    }

    public final ContactGroup createGroup(String name) {
        ContactGroup group = new ContactGroup(name);
        group.client = this;
        return group;
    }

    public final void handlePacket(Packet packet) {
    }

    /**
     * Maps the show child to a status byte: away 2, xa 3, dnd 5, chat 6, and 1 for a missing or
     * any other value.
     */
    private static byte showType(ProtocolResponse p) {
        String show = p.childText("show");
        if ("away".equals(show)) {
            return 2;
        }
        if ("xa".equals(show)) {
            return 3;
        }
        if ("dnd".equals(show)) {
            return 5;
        }
        return (byte) ("chat".equals(show) ? 6 : 1);
    }

    public final void handleStanza(ProtocolResponse s) {
        String from = StringUtils.normalize(s.getAttribute("from"));
        String type = s.getAttribute("type");
        if ("presence".equals(s.name)) {
            presence(s, from, type);
        } else if ("message".equals(s.name)) {
            message(s, from, type);
        } else if ("iq".equals(s.name)) {
            iq(s, from, type);
        }
        // The contact list is refreshed after every stanza, including kinds that none of the
        // branches handle.
        Application.getInstance().updateContactList();
    }

    private void presence(ProtocolResponse s, String from, String type) {
        String bare = JidUtils.getPrefix(from);
        Contact c = findContact(bare);
        String nick = JidUtils.normalize(from, "");
        if (c instanceof IrcChannel && ((IrcChannel) c).isQuery() && nick.length() > 0) {
            roomPresence((IrcChannel) c, s, nick, type);
            return;
        }
        if ("subscribe".equals(type) || "subscribed".equals(type) || "unsubscribed".equals(type)) {
            // Subscription requests and answers become notifications of kind 3, 1 or 2 and go
            // through deliver, so senders outside the roster pass the spam filter.
            int kind = "subscribe".equals(type) ? 3 : "subscribed".equals(type) ? 1 : 2;
            deliver(new Notification(this, kind, bare, s.childText("status")));
            return;
        }
        // Any other presence from an id the store does not know is dropped.
        if (null == c) {
            return;
        }
        if ("error".equals(type)) {
            c.changeAuth((byte) 0, ProtocolConnection.getErrorText(s.findChild("error")));
        } else if (c instanceof IrcChannel) {
            ((IrcChannel) c).setStatus(Contact.applyAuth(c.getAuthState(), "unavailable".equals(type) ? 0 : showType(s),
                    s.childText("status")));
        } else {
            c.changeAuth("unavailable".equals(type) ? 0 : showType(s), s.childText("status"));
        }
        c.refreshState();
    }

    /** Occupant presence: joins, leaves, nick changes, kicks, bans and nick conflicts. */
    private void roomPresence(IrcChannel room, ProtocolResponse s, String nick, String type) {
        if ("error".equals(type)) {
            ProtocolResponse error = s.findChild("error");
            // The code comes from the error's code attribute; when that is missing or zero but a
            // conflict child exists, 409 is used, so a nick conflict is reported as 409 either
            // way.
            int code = StringUtils2.parseInt(null == error ? null : error.getAttribute("code"), 0);
            if (0 == code && null != error && null != error.findChild("conflict")) {
                code = 409;
            }
            room.handleNickError(nick, code, ProtocolConnection.getErrorText(error));
            return;
        }
        ProtocolResponse x = null;
        // When several children carry the muc#user namespace, the last one wins.
        for (int i = 0; i < s.children.size(); ++i) {
            if ("http://jabber.org/protocol/muc#user".equals(s.childAt(i).getAttribute("xmlns"))) {
                x = s.childAt(i);
            }
        }
        ProtocolResponse item = null == x ? null : x.findChild("item");
        String codes = "";
        // Status codes are collected with a leading space each, so codes 303 and 110 give " 303
        // 110" for the indexOf checks below.
        for (int i = 0; null != x && i < x.children.size(); ++i) {
            if ("status".equals(x.childAt(i).name)) {
                codes += " " + x.childAt(i).getAttribute("code");
            }
        }
        if ("unavailable".equals(type)) {
            // Code 303 with an item is a nick change: the occupant entry and the channel are
            // renamed to the item's nick.
            if (-1 != codes.indexOf(" 303") && null != item) {
                RosterEntry user = room.findUser(nick);
                String newNick = item.getAttribute("nick");
                if (null != user) {
                    user.nickname = newNick;
                }
                room.renameChannel(nick, newNick);
            } else if (-1 != codes.indexOf(" 307") || -1 != codes.indexOf(" 301")) {
                // When both codes are present, 301 is reported instead of 307; the occupant is
                // removed after the notice.
                room.handleKickOrBan(nick, -1 != codes.indexOf(" 301") ? 301 : 307,
                        null == item ? null : item.childText("reason"));
                room.users.removeElement(room.findUser(nick));
            } else {
                // Any other unavailable presence is a plain leave.
                room.handleUserQuit(nick);
                room.users.removeElement(room.findUser(nick));
            }
            return;
        }
        int attributes = 0;
        if (null != item) {
            String affiliation = item.getAttribute("affiliation");
            String role = item.getAttribute("role");
            // Affiliation and role are combined into bits: owner 0x20, admin 0x10, moderator 2,
            // participant 1, so an admin moderator gives 0x12.
            attributes = "owner".equals(affiliation) ? 0x20 : "admin".equals(affiliation) ? 0x10 : 0;
            attributes |= "moderator".equals(role) ? 2 : "participant".equals(role) ? 1 : 0;
        }
        String jid = null == item ? null : item.getAttribute("jid");
        // setMode returns the occupant entry, which then takes the status; the real id is kept
        // only as a bare id when the room sends one.
        RosterEntry user = room.setMode(nick, 0, (byte) attributes, null == jid ? null : JidUtils.getPrefix(jid));
        user.status = Contact.applyAuth(user.status, showType(s), s.childText("status"));
        // Status 110, or the own display nick, marks the room as joined by setting its state to 1
        // while keeping its message.
        if (-1 != codes.indexOf(" 110") || nick.equals(room.getDisplayName())) {
            room.authState = Contact.applyAuth(room.authState, (byte) 1, room.authState.getMessage());
        }
    }

    private void message(ProtocolResponse s, String from, String type) {
        String body = s.childText("body");
        String bare = JidUtils.getPrefix(from);
        Contact c = findContact(bare);
        // Room messages: a subject updates the topic and posts a notice; a body is posted under
        // the sender's nick, or under the room name when the id has no resource.
        if ("groupchat".equals(type) && c instanceof IrcChannel) {
            IrcChannel room = (IrcChannel) c;
            String subject = s.childText("subject");
            if (null != subject) {
                room.updateTopic(subject);
                room.handleEvent(new Notification(this, 9, room.getId(), subject));
            }
            if (!StringUtils.isEmpty(body)) {
                room.handleEvent(new TextMessage(JidUtils.normalize(from, room.getName()), this,
                        StringUtils2.getTime(false), body, false));
            }
            return;
        }
        if ("error".equals(type)) {
            // Message errors become a notification for the bare id.
            deliver(new Notification(this, 9, bare, ProtocolConnection.getErrorText(s.findChild("error"))));
        } else if (!StringUtils.isEmpty(body)) {
            // A private message from a room occupant belongs to the chat with that occupant.
            String id = c instanceof IrcChannel && ((IrcChannel) c).isQuery() ? from : bare;
            deliver(new TextMessage(id, this, StringUtils2.getTime(false), body, false));
        } else if (null != c && c.isListed()) {
            c.getListItem().markTyping(null != s.findChild("composing"));
        }
    }

    private void iq(ProtocolResponse s, String from, String type) {
        // Only the first child is examined as the query.
        ProtocolResponse query = s.childAt(0);
        String xmlns = null == query ? "" : StringUtils.normalize(query.getAttribute("xmlns"));
        String id = s.getAttribute("id");
        // Roster push: each item is removed or updated and shown, then the push is acknowledged.
        if ("set".equals(type) && "jabber:iq:roster".equals(xmlns)) {
            for (int i = 0; i < query.children.size(); ++i) {
                ProtocolResponse item = query.childAt(i);
                Contact c = getOrCreate(item.getAttribute("jid"));
                if ("remove".equals(item.getAttribute("subscription"))) {
                    removeContact(c);
                } else {
                    c.setName(item.getAttribute("name"));
                    ((ChatTarget) c).group = item.childText("group");
                    c.setHidden(false);
                    addContact(c);
                }
            }
            reply(s);
        } else if ("get".equals(type) && null != s.findChild("ping")) {
            // A ping is answered with an empty result.
            reply(s);
        } else if ("names".equals(id) && "result".equals(type)) {
            StringBuffer names = new StringBuffer();
            for (int i = 0; null != query && i < query.children.size(); ++i) {
                names.append(JidUtils.normalize(query.childAt(i).getAttribute("jid"), "")).append(' ');
            }
            IrcChannel.sendToDialog(names.toString().trim());
        } else if (null != id && null != this.cards.get(id)) {
            // Removing the entry ties each card request to one reply.
            readCard((ContactItem) this.cards.remove(id), s.findChild("vCard"));
        }
    }

    private void reply(ProtocolResponse s) {
        // The result echoes the request's id and is addressed to its sender.
        this.handler.send(new ProtocolResponse("iq").setAttribute("type", "result").setAttribute("id", s.getAttribute("id"))
                .setAttribute("to", s.getAttribute("from")));
    }

    /** Messages from senders out of the roster go through the spam filter first. */
    private void deliver(ChatMessage message) {
        String sender = message.getName();
        Contact c = findContact(sender);
        // Unknown senders, and known contacts not in the roster other than channels, must pass the
        // spam filter; an unknown sender that passes becomes a temporary contact.
        if (null == c || (!contains(c) && !(c instanceof IrcChannel))) {
            if (SpamFilter.filterMessage(this, message)) {
                return;
            }
            if (null == c) {
                c = createContact(sender);
                addTemporary(c);
            }
        }
        c.handleEvent(message);
    }

    public final void sendMessage(Contact contact, String text, boolean store) {
        // Room messages go out as groupchat and are never stored locally here; other messages are
        // stored only when store is set.
        boolean room = contact instanceof IrcChannel && ((IrcChannel) contact).isQuery();
        this.handler.send(new ProtocolResponse("message").setAttribute("to", contact.getId())
                .setAttribute("type", room ? "groupchat" : "chat").add("body", text));
        if (store && !room) {
            contact.handleEvent(new TextMessage(this, contact, StringUtils2.getTime(false), text));
        }
    }

    public final void markContact(Contact contact, boolean typing) {
        // Chat states are sent only once a stream exists and never to channels; typing sends
        // composing, otherwise paused.
        if (null != this.handler && !(contact instanceof IrcChannel)) {
            this.handler.send(new ProtocolResponse("message").setAttribute("to", contact.getId()).setAttribute("type", "chat")
                    .add(new ProtocolResponse(typing ? "composing" : "paused")
                            .setAttribute("xmlns", "http://jabber.org/protocol/chatstates")));
        }
    }

    public final void authorize(String id) {
        // Grants the subscription and clears the flag 2 that readRoster sets for contacts without
        // a presence subscription.
        this.handler.send(new ProtocolResponse("presence").setAttribute("to", id).setAttribute("type", "subscribed"));
        Contact c = findContact(id);
        if (null != c) {
            c.setFlag((byte) 2, false);
        }
    }

    /** Stops the presence of the contact. */
    public final void unsubscribe(Contact contact) {
        this.handler.send(new ProtocolResponse("presence").setAttribute("to", contact.getId()).setAttribute("type", "unsubscribe"));
    }

    /** Shows the profile card of the contact. */
    public final void showInfo(Contact contact) {
        RenameTask task = new RenameTask(this);
        // Mode 2 is the profile card branch of startSearch.
        task.setValue(0, contact.getId());
        task.setMode((byte) 2);
    }

    /** A room this account was in is left. */
    public final void channelLeft(String target) {
        Contact c = findContact(target);
        if (c instanceof ChatTarget) {
            ((ChatTarget) c).onDisconnect();
        }
    }

    public final void removeChannel(String target) {
        channelLeft(target);
    }

    public final void removeContact(String id) {
        Contact c = findContact(id);
        // The roster removal is sent even when the id has no local contact.
        this.handler.rosterItem(id, null, null, "remove");
        if (null != c) {
            removeContact(c);
        }
    }

    public final void deleteContact(String id) {
        Contact c = findContact(id);
        // Besides the roster removal, the id is marked ignored and the contact's history view is
        // cleared.
        removeContact(id);
        this.handler.setIgnored(id);
        if (null != c) {
            ContactView.of(c).clear();
        }
    }

    public final void renameContact(Contact contact, String name) {
        contact.setName(name);
        // Only contacts in the roster get a roster update; counters are refreshed either way.
        if (contains(contact)) {
            this.handler.rosterItem(contact.getId(), name, ((ChatTarget) contact).group, null);
        }
        refreshCounters(0);
    }

    /** Puts the contact into its group in the roster; a new contact is also asked for presence. */
    public final void updateContact(Contact contact) {
        ContactGroup g = contact.getGroup();
        ((ChatTarget) contact).group = null == g ? null : g.title;
        this.handler.rosterItem(contact.getId(), contact.getName(), ((ChatTarget) contact).group, null);
        // open is called only while a non-channel contact is still hidden, before it is shown.
        if (contact.isHidden() && !(contact instanceof IrcChannel)) {
            contact.open();
        }
        contact.setHidden(false);
        addContact(contact);
    }

    /** Publishes the own profile card. */
    public final void updateItem(ContactItem info) {
        ProtocolResponse card = new ProtocolResponse("vCard").setAttribute("xmlns", "vcard-temp");
        card.add("NICKNAME", info.nickname);
        card.add(new ProtocolResponse("N").add("GIVEN", info.firstName).add("FAMILY", info.lastName));
        card.add(new ProtocolResponse("EMAIL").add("USERID", info.email));
        card.add(new ProtocolResponse("TEL").add("NUMBER", info.phone));
        card.add("BDAY", info.birthday);
        card.add("URL", info.url);
        card.add("DESC", info.notes);
        // A photo goes into the card only when contactFields hold PHOTO BINVAL; its TYPE comes
        // from the same fields.
        String photo = null == info.contactFields ? null : info.contactFields.getProperty("PHOTO", "BINVAL");
        if (null != photo) {
            card.add(new ProtocolResponse("PHOTO").add("TYPE", info.contactFields.getProperty("PHOTO", "TYPE"))
                    .add("BINVAL", photo));
        }
        // The id is not put into cards, so the server's answer is not matched to anything.
        this.handler.send(new ProtocolResponse("iq").setAttribute("type", "set").setAttribute("id", this.handler.nextId())
                .add(card));
    }

    public final void removeItem(ContactItem info) {
        // The group field of a profile holds the contact's id, as set in startSearch, so this
        // removes that contact.
        removeContact(info.group);
    }

    private void readCard(ContactItem item, ProtocolResponse card) {
        // Without a vCard the item keeps its values but is still shown; fields absent from the
        // card become null.
        if (null != card) {
            item.nickname = card.childText("NICKNAME");
            ProtocolResponse n = card.findChild("N");
            item.firstName = null == n ? null : n.childText("GIVEN");
            item.lastName = null == n ? null : n.childText("FAMILY");
            ProtocolResponse email = card.findChild("EMAIL");
            item.email = null == email ? null : email.childText("USERID");
            ProtocolResponse tel = card.findChild("TEL");
            item.phone = null == tel ? null : tel.childText("NUMBER");
            item.birthday = card.childText("BDAY");
            item.url = card.childText("URL");
            item.notes = card.childText("DESC");
            ProtocolResponse photo = card.findChild("PHOTO");
            // A photo given as an external link is fetched separately by an UpdateChecker.
            if (null != photo && null != photo.childText("EXTVAL")) {
                new UpdateChecker(item, photo.childText("EXTVAL")).start();
            }
        }
        item.showProfile();
    }

    /** Profile cards for info (mode 2); adding by id takes the id as it is; there is no search. */
    protected final void startSearch(RenameTask task) {
        String jid = task.field(0);
        if (2 == task.getMode()) {
            // The own id reuses ownInfo, and its request carries no "to", so the server answers
            // with the own card.
            ContactItem item = this.screenName.equals(jid) ? this.ownInfo : new ContactItem(this, jid);
            item.group = jid;
            if (null == item.contactFields) {
                item.contactFields = new ContactFields();
            }
            // The empty profile is shown at once; readCard fills it when the reply arrives.
            task.onResult(item);
            task.close();
            String id = this.handler.nextId();
            // The id is registered before the request is sent, so the reply always finds its item.
            this.cards.put(id, item);
            ProtocolResponse iq = new ProtocolResponse("iq").setAttribute("type", "get").setAttribute("id", id)
                    .add(new ProtocolResponse("vCard").setAttribute("xmlns", "vcard-temp"));
            if (!this.screenName.equals(jid)) {
                iq.setAttribute("to", jid);
            }
            this.handler.send(iq);
        } else {
            if (null != jid) {
                ContactItem item = new ContactItem(this, jid);
                item.group = jid;
                item.nickname = JidUtils.getSuffix(jid);
                task.onResult(item);
            }
            task.close();
        }
    }
}
