package unnamed;

import java.io.InputStreamReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * An XMPP stream over SocketConnection: stanzas are read as ProtocolResponse trees. It also sends
 * the presences and requests of rooms, roster and transports for its account.
 */
public final class ProtocolConnection {
    private SocketConnection socket = new SocketConnection();
    private XmlPullParser parser;
    private InputStreamReader reader;
    private IrcConnection owner;
    private String domain;
    private int ids;

    public ProtocolConnection() {
    }

    public ProtocolConnection(IrcConnection owner) {
        this.owner = owner;
    }

    /** Opens the stream to the domain at "socket://host:port" and returns its features. */
    public final ProtocolResponse open(String domain, String url) throws Exception {
        this.domain = domain;
        this.socket.open(url);
        this.reader = new InputStreamReader(this.socket.input, "UTF-8");
        return restart();
    }

    /** A new stream starts a new document, so it gets a new parser. */
    private ProtocolResponse restart() throws Exception {
        this.parser = new KXmlParser();
        this.parser.setInput(this.reader);
        send("<stream:stream to='" + ProtocolResponse.escape(this.domain)
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        ProtocolResponse features = read();
        while (!"stream:features".equals(features.name)) {
            features = read();
        }
        return features;
    }

    /** Opens the stream and asks for the registration form: the reply whose child is the query. */
    public final ProtocolResponse connect(String domain, String url) throws Exception {
        open(domain, url);
        return request(new ProtocolResponse("iq").setAttribute("type", "get")
                .add(new ProtocolResponse("query").setAttribute("xmlns", "jabber:iq:register")));
    }

    /** Sends the filled registration query and returns the reply. */
    public final ProtocolResponse submit(String query) throws Exception {
        String id = nextId();
        send("<iq type='set' id='" + id + "'>" + query + "</iq>");
        return waitFor(id);
    }

    /** PLAIN authentication, then resource binding and the session. */
    public final void login(String user, String password, String resource) throws Exception {
        byte[] auth = StringUtils.toBytes("\0" + user + "\0" + password);
        ProtocolResponse sasl = new ProtocolResponse("auth").setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl")
                .setAttribute("mechanism", "PLAIN");
        sasl.text = StringUtils.encodeBase64(auth);
        send(sasl.toString());
        ProtocolResponse reply = read();
        if (!"success".equals(reply.name)) {
            throw new BrowserException(111, 0);
        }
        restart();
        ProtocolResponse bind = new ProtocolResponse("bind").setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
        bind.add("resource", resource);
        request(new ProtocolResponse("iq").setAttribute("type", "set").add(bind));
        request(new ProtocolResponse("iq").setAttribute("type", "set")
                .add(new ProtocolResponse("session").setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-session")));
    }

    public final synchronized String nextId() {
        return "r" + (++this.ids);
    }

    /** Sends the iq with a new id and waits for its reply; other stanzas go to the account. */
    public final ProtocolResponse request(ProtocolResponse iq) throws Exception {
        String id = nextId();
        iq.setAttribute("id", id);
        send(iq.toString());
        return waitFor(id);
    }

    private ProtocolResponse waitFor(String id) throws Exception {
        while (true) {
            ProtocolResponse stanza = read();
            if (id.equals(stanza.getAttribute("id"))) {
                return stanza;
            }
            if (null != this.owner) {
                this.owner.handleStanza(stanza);
            }
        }
    }

    /** The next stanza; a new stream header is returned without its content. */
    public final ProtocolResponse read() throws Exception {
        while (true) {
            int event = this.parser.next();
            if (XmlPullParser.END_DOCUMENT == event) {
                throw new BrowserException(120, 1);
            }
            if (XmlPullParser.END_TAG == event && "stream:stream".equals(this.parser.getName())) {
                throw new BrowserException(120, 1);
            }
            if (XmlPullParser.START_TAG == event) {
                boolean header = "stream:stream".equals(this.parser.getName());
                ProtocolResponse stanza = ProtocolResponse.read(this.parser, !header);
                if (!header) {
                    return stanza;
                }
            }
        }
    }

    /** Sending on a stream that has ended does nothing; its reader reports the end. */
    public final void send(String xml) {
        byte[] data = StringUtils.toBytes(xml);
        try {
            synchronized (this.socket) {
                this.socket.writeBytes(data, data.length);
                this.socket.flush();
            }
        } catch (Exception e) {
            Logger.error("xmpp send: " + e);
        }
    }

    public final void send(ProtocolResponse stanza) {
        send(stanza.toString());
    }

    public final void disconnect() {
        try {
            send("</stream:stream>");
        } catch (Exception e) {
        }
        this.socket.close();
    }

    /** The text of an error element: its text, or the name of its condition. */
    public static String getErrorText(ProtocolResponse error) {
        if (null == error) {
            return "error";
        }
        String text = error.childText("text");
        if (!StringUtils.isEmpty(text)) {
            return text;
        }
        ProtocolResponse condition = error.childAt(0);
        return null == condition ? "error " + error.getAttribute("code") : condition.name;
    }

    private void presence(String to, String type) {
        send(new ProtocolResponse("presence").setAttribute("to", to).setAttribute("type", type));
    }

    /** Joins the room under the channel's nick and password, or logs in to a transport. */
    public final void remove(IrcChannel channel) {
        if (channel.isQuery()) {
            ProtocolResponse x = new ProtocolResponse("x").setAttribute("xmlns", "http://jabber.org/protocol/muc");
            if (!StringUtils.isEmpty(channel.getPassword())) {
                x.add("password", channel.getPassword());
            }
            send(new ProtocolResponse("presence").setAttribute("to", channel.target + "/" + channel.getDisplayName()).add(x));
        } else {
            presence(channel.target, null);
        }
    }

    /** Joins every room that has a nick and is not joined. */
    public final void refreshUsers() {
        for (int i = 0; i < this.owner.contacts.size(); ++i) {
            Object c = this.owner.contacts.elementAt(i);
            if (c instanceof IrcChannel && ((IrcChannel) c).isQuery() && !((IrcChannel) c).isAuthorized()) {
                remove((IrcChannel) c);
            }
        }
    }

    /** Leaves a room or logs out of a transport. */
    public final void partChannel(String target) {
        presence(target, "unavailable");
    }

    public final void closeChannel(String target) {
        rosterItem(target, null, null, "remove");
    }

    public final void setIgnored(String target) {
        presence(target, "unsubscribed");
    }

    public final void setBlocked(String target) {
        presence(target, "unsubscribe");
    }

    /** Asks a room for its occupants; the names go to the room form. */
    public final void requestNames(String target) {
        send(new ProtocolResponse("iq").setAttribute("type", "get").setAttribute("to", target).setAttribute("id", "names")
                .add(new ProtocolResponse("query").setAttribute("xmlns", "http://jabber.org/protocol/disco#items")));
    }

    /** Sets the role of an occupant, such as "none" to kick, "visitor" or "participant". */
    public final void setRole(String room, String nick, String role) {
        adminItem(room, "nick", nick, "role", role);
    }

    public final void sendMode(String room, String role, String nick) {
        setRole(room, nick, role);
    }

    /** Sets the affiliation of a real id, such as "outcast" to ban. */
    public final void setAffiliation(String room, String jid, String affiliation) {
        adminItem(room, "jid", jid, "affiliation", affiliation);
    }

    private void adminItem(String room, String key, String value, String attribute, String level) {
        ProtocolResponse item = new ProtocolResponse("item").setAttribute(key, value).setAttribute(attribute, level);
        send(new ProtocolResponse("iq").setAttribute("type", "set").setAttribute("to", room).setAttribute("id", nextId())
                .add(new ProtocolResponse("query").setAttribute("xmlns", "http://jabber.org/protocol/muc#admin").add(item)));
    }

    /** Renames the roster item. */
    public final void renameChannel(String room, String jid, String name) {
        rosterItem(jid, name, null, null);
    }

    /** Sets a roster item: its name, group, or subscription "remove". */
    public final void rosterItem(String jid, String name, String group, String subscription) {
        ProtocolResponse item = new ProtocolResponse("item").setAttribute("jid", jid).setAttribute("name", name)
                .setAttribute("subscription", subscription);
        if (null != group) {
            item.add("group", group);
        }
        send(new ProtocolResponse("iq").setAttribute("type", "set").setAttribute("id", nextId())
                .add(new ProtocolResponse("query").setAttribute("xmlns", "jabber:iq:roster").add(item)));
    }

    public final void sendRaw(String target, String text) {
        send(new ProtocolResponse("message").setAttribute("to", target).setAttribute("type", "chat").add("body", text));
    }
}
