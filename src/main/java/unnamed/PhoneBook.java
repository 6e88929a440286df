/*
 * Implements a ContactStore over a Connection that carries SNAC packets. connect drops any old
 * connection, makes a new one and queues a LoginTask from a new thread. Outgoing requests are
 * built as SNACs from length-prefixed ids and TLVs and are sent only while a connection exists.
 * handlePacket routes incoming SNACs by family and command to presence, message, typing, status
 * text and authorization handling. deliver passes messages from senders outside the roster through
 * the spam filter and adds unknown senders as temporary contacts.
 */
package unnamed;

import java.util.Vector;

/**
 * Account of the numeric-id protocol: signs on with LoginTask, then keeps the roster and chats up
 * to date from the server's SNACs.
 */
public final class PhoneBook extends ContactStore {
    public Connection connection;
    /**
     * Three lists of NamedEntry items, replaced by saveLists and read by saveContacts; empty until
     * saveLists runs.
     */
    private Vector[] lists = {new Vector(), new Vector(), new Vector()};

    public PhoneBook(Account account) {
        super(account, IconSet.load("/status.png"));
    }

    public final void connect() {
        // Closing any earlier connection and resetting progress and presence first lets connect be
        // called again.
        disconnect();
        this.progress = 1;
        this.connection = new Connection(this);
        // The local copy lets the thread use this connection even if the field is replaced or set
        // to null before it runs.
        final Connection c = this.connection;
        new Thread() {
            public void run() {
                c.addTask(new LoginTask(PhoneBook.this));
            }
        }.start();
        Application.getInstance().updateContactList();
    }

    public final void disconnect() {
        if (null != this.connection) {
            this.connection.close();
            this.connection = null;
        }
        this.progress = 0;
        this.presence = AuthStatus.NONE;
        // Every contact's state goes back to NONE while the account is offline.
        for (int i = 0; i < this.contacts.size(); ++i) {
            ((Contact) this.contacts.elementAt(i)).authState = AuthStatus.NONE;
        }
        refreshCounters(0);
    }

    /**
     * While there is no connection, tasks here and packets in send are dropped without notice.
     */
    public final void runTask(Task task) {
        if (null != this.connection) {
            this.connection.addTask(task);
        }
    }

    private void send(Packet packet) {
        if (null != this.connection) {
            this.connection.send(packet);
        }
    }

    /**
     * An id is written as one length byte followed by its bytes, e.g. "12345" becomes 5 and then
     * the bytes of the id.
     */
    private static void writeUin(StringUtils2 out, String uin) {
        byte[] b = StringUtils.toBytes(uin);
        out.writeByte(b.length);
        out.write(b);
    }

    /** A SNAC whose payload is one id. */
    final void sendUin(int family, int command, String uin) {
        StringUtils2 out = new StringUtils2();
        writeUin(out, uin);
        send(new SnacPacket(family, command, out.toByteArray()));
    }

    public final Contact createContact(String id) {
        return new Buddy(this, id);
    }

    public final ContactGroup createGroup(String name) {
        ContactGroup group = new ContactGroup(name);
        group.client = this;
        return group;
    }

    /** Own status code, sent by createRequest. */
    public final byte getSelectedGroup() {
        // Passed to createRequest, this 1 is sent as status 0.
        return 1;
    }

    /** Sets the own status (SNAC 1, 0x1e). */
    public final SnacPacket createRequest(byte status) {
        StringUtils2 out = new StringUtils2();
        // The payload is TLV 6 of length 4: a zero word, then the status word.
        out.writeShort(6);
        out.writeShort(4);
        out.writeShort(0);
        out.writeShort(1 == status ? 0 : status);
        return new SnacPacket(1, 0x1e, out.toByteArray());
    }

    /** Asks for the presence of every contact (SNAC 3, 4). */
    public final SnacPacket createStatusPacket() {
        StringUtils2 out = new StringUtils2();
        // One length-prefixed id per contact; with no contacts the payload is empty.
        for (int i = 0; i < this.contacts.size(); ++i) {
            writeUin(out, ((Contact) this.contacts.elementAt(i)).getUin());
        }
        return new SnacPacket(3, 4, out.toByteArray());
    }

    /** Own capabilities (SNAC 2, 4). */
    public final SnacPacket createProfilePacket() {
        StringUtils2 caps = new StringUtils2();
        // A 16-byte capability value, sent as TLV 5.
        caps.write(new byte[] {0x09, 0x46, 0x13, 0x4E, 0x4C, 0x7F, 0x11, (byte) 0xD1, (byte) 0x82, 0x22, 0x44, 0x45,
                0x53, 0x54, 0x00, 0x00});
        StringUtils2 out = new StringUtils2();
        out.writeTlv(5, caps.toByteArray());
        return new SnacPacket(2, 4, out.toByteArray());
    }

    /** Own nickname and name as the profile text (SNAC 2, 4). */
    public static SnacPacket createInfoPacket(String nickname, String name) {
        StringUtils2 out = new StringUtils2();
        // The nickname is normalized and the name is not; they are joined with one space.
        out.writeTlv(2, StringUtils.toBytes(StringUtils.normalize(nickname) + " " + name));
        return new SnacPacket(2, 4, out.toByteArray());
    }

    /** Keeps the visible (kind 14), invisible (3) and ignore (2) lists for saveContacts. */
    public final void saveLists(Vector kind14, Vector kind3, Vector kind2) {
        this.lists = new Vector[] {kind14, kind3, kind2};
    }

    /** The contacts also get the ids of their entries on the three lists. */
    public final void saveContacts(Vector newGroups, Vector newContacts) {
        // Each new contact gets its three ids by matching its id against the entry names of lists
        // 0, 1 and 2; 0 means it is not on that list.
        for (int i = 0; i < newContacts.size(); ++i) {
            Buddy b = (Buddy) newContacts.elementAt(i);
            b.setIgnoreId(itemIdOf(this.lists[0], b.getUin()));
            b.setDenyId(itemIdOf(this.lists[1], b.getUin()));
            b.setPermitId(itemIdOf(this.lists[2], b.getUin()));
        }
        // The ids are set before the base class stores the contacts.
        super.saveContacts(newGroups, newContacts);
    }

    /**
     * The first entry whose name equals the id wins; 0 when none matches.
     */
    private static int itemIdOf(Vector list, String name) {
        for (int i = 0; i < list.size(); ++i) {
            NamedEntry e = (NamedEntry) list.elementAt(i);
            if (e.name.equals(name)) {
                return e.itemId;
            }
        }
        return 0;
    }

    /** Asks for the away message of the contact (SNAC 2, 5). */
    public final void store(Contact contact) {
        StringUtils2 out = new StringUtils2();
        // The id follows a word of 3.
        out.writeShort(3);
        writeUin(out, contact.getUin());
        send(new SnacPacket(2, 5, out.toByteArray()));
    }

    public final void sendMessage(Contact contact, String text, boolean store) {
        // The send time and a zero int make the 8-byte cookie that opens the message SNAC.
        long time = System.currentTimeMillis();
        StringUtils2 body = new StringUtils2();
        // The body is TLV 0x0501 holding one byte 1, then TLV 0x0101 holding two zero words and
        // the text; receiveMessage reads text from the same 0x0101 fragment, past those 4 bytes.
        body.writeTlv(0x0501, new byte[] {1});
        byte[] t = StringUtils.toBytes(text);
        StringUtils2 part = new StringUtils2();
        part.writeShort(0);
        part.writeShort(0);
        part.write(t);
        body.writeTlv(0x0101, part.toByteArray());
        StringUtils2 out = new StringUtils2();
        out.writeInt(time);
        out.writeInt(0);
        // Channel 1, then the recipient id, the body as TLV 2 and an empty TLV 6.
        out.writeShort(1);
        writeUin(out, contact.getUin());
        out.writeTlv(2, body.toByteArray());
        out.writeTlv(6, new byte[0]);
        send(new SnacPacket(4, 6, out.toByteArray()));
        // With store set, the sent text also goes to the contact as a TextMessage event.
        if (store) {
            contact.handleEvent(new TextMessage(this, contact, StringUtils2.getTime(false), text));
        }
    }

    public final void markContact(Contact contact, boolean typing) {
        StringUtils2 out = new StringUtils2();
        // Zero cookie, channel 1 and the id, then 2 for typing or 0 for stopped; the typing branch
        // of handlePacket reads this same layout from offset 10.
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(1);
        writeUin(out, contact.getUin());
        out.writeShort(typing ? 2 : 0);
        send(new SnacPacket(4, 0x14, out.toByteArray()));
    }

    /** Acknowledges a message of the sender. */
    public final void showMessage(String id) {
        sendUin(4, 0x0B, id);
    }

    public final void authorize(String id) {
        StringUtils2 out = new StringUtils2();
        writeUin(out, id);
        // After the id: a 1 byte, the value the 0x1B branch of handlePacket reads as granted, then
        // two zero words.
        out.writeByte(1);
        out.writeShort(0);
        out.writeShort(0);
        send(new SnacPacket(0x13, 0x1a, out.toByteArray()));
        Contact c = findContact(id);
        if (null != c) {
            // Flag 2 is cleared here as well, just as the 0x1B branch does when a grant arrives.
            c.setFlag((byte) 2, false);
        }
    }

    /** An item of the server list: name, group id, item id, kind and TLVs. */
    private void sendItem(int command, String name, int groupId, int itemId, int kind, byte[] tlvs) {
        // Written as the name, group id, item id, kind, the TLV byte length and the TLV bytes;
        // command 8 adds an item, 9 renames and 0x0A removes, as used below.
        StringUtils2 out = new StringUtils2();
        out.writeString(name);
        out.writeShort(groupId);
        out.writeShort(itemId);
        out.writeShort(kind);
        out.writeShort(tlvs.length);
        out.write(tlvs);
        send(new SnacPacket(0x13, command, out.toByteArray()));
    }

    private static byte[] nickTlv(String nick) {
        StringUtils2 out = new StringUtils2();
        out.writeTlv(0x131, StringUtils.toBytes(nick));
        return out.toByteArray();
    }

    public final void removeContact(String id) {
        Contact c = findContact(id);
        if (c instanceof Buddy) {
            Buddy b = (Buddy) c;
            // Item id 0 means the contact has no server item, so it is only removed locally.
            if (0 != b.itemId) {
                sendItem(0x0A, b.getUin(), b.serverGroupId, b.itemId, 0, new byte[0]);
            }
            b.itemId = 0;
            removeContact(c);
        }
    }

    public final void deleteContact(String id) {
        Contact c = findContact(id);
        // The contact is looked up before removeContact drops it, so its stored history can still
        // be cleared.
        removeContact(id);
        if (null != c) {
            ContactView.of(c).clear();
        }
    }

    public final void renameContact(Contact contact, String name) {
        contact.setName(name);
        // Only contacts with a server item have the new nick sent, as TLV 0x131; the others are
        // renamed locally only.
        if (contact instanceof Buddy && 0 != ((Buddy) contact).itemId) {
            Buddy b = (Buddy) contact;
            sendItem(9, b.getUin(), b.serverGroupId, b.itemId, 0, nickTlv(name));
        }
        refreshCounters(0);
    }

    /** Puts the contact into its group on the server list, as a new item or moved there. */
    public final void updateContact(Contact contact) {
        if (!(contact instanceof Buddy) || null == contact.getGroup()) {
            return;
        }
        Buddy b = (Buddy) contact;
        // An existing item is deleted, then added again with a new item id in the contact's
        // current group, which is how a move is made.
        if (0 != b.itemId) {
            sendItem(0x0A, b.getUin(), b.serverGroupId, b.itemId, 0, new byte[0]);
        }
        // Offline the item id becomes 1; otherwise it is the connection's next transaction id.
        b.itemId = null == this.connection ? 1 : this.connection.nextTransactionId();
        b.serverGroupId = b.getGroupId();
        sendItem(8, b.getUin(), b.serverGroupId, b.itemId, 0, nickTlv(b.getName()));
        b.setHidden(false);
        addContact(b);
    }

    public final void updateItem(ContactItem info) {
        // Only own info is saved, matched by object or by the group field, which holds the contact
        // id as startSearch sets it.
        if (info == this.ownInfo || this.screenName.equals(info.group)) {
            runTask(new SaveInfoRequest(info));
        }
    }

    public final void removeItem(ContactItem info) {
        // A ContactItem's group field holds the contact id.
        removeContact(info.group);
    }

    protected final void startSearch(RenameTask task) {
        // Mode 2 looks up one id: the item is returned and the task closed at once, own id reusing
        // ownInfo, then a UserInfoRequest is queued for it, with the contact created if it is
        // missing. Other modes run an AuthHandler.
        if (2 == task.getMode()) {
            String uin = task.field(0);
            ContactItem item = this.screenName.equals(uin) ? this.ownInfo : new ContactItem(this, uin);
            item.group = uin;
            task.onResult(item);
            task.close();
            runTask(new UserInfoRequest(item, (Buddy) getOrCreate(uin)));
        } else {
            runTask(new AuthHandler(task));
        }
    }

    /** Status bits of the presence TLV to the status types of StatusList. */
    private static byte statusType(int bits) {
        // Bits are tested in a fixed order and the first match wins: 0x0012 has 0x0010 and 0x0002
        // set and gives 5, not 4; no known bit gives 1.
        if (0 != (bits & 0x0100)) {
            return 7;
        }
        if (0 != (bits & 0x0002)) {
            return 5;
        }
        if (0 != (bits & 0x0010)) {
            return 4;
        }
        if (0 != (bits & 0x0004)) {
            return 3;
        }
        if (0 != (bits & 0x0001)) {
            return 2;
        }
        return (byte) (0 != (bits & 0x0020) ? 6 : 1);
    }

    public final void handlePacket(Packet packet) {
        // Frames other than SNACs, and the responses Packet.parse picks out, are ignored here.
        if (!(packet instanceof SnacPacket) || packet instanceof ResponsePacket) {
            return;
        }
        SnacPacket snac = (SnacPacket) packet;
        byte[] p = snac.getPayload();
        int family = snac.getFamily();
        int command = snac.getCommand();
        if (3 == family && (0x0B == command || 0x0C == command)) {
            // Presence SNACs open with a length byte and the id.
            String uin = StringUtils.fromByteRange(p, 1, p[0] & 0xFF);
            Contact c = findContact(uin);
            if (null == c) {
                return;
            }
            if (0x0C == command) {
                // Command 0x0C sets the contact to state type 0 with no message.
                c.changeAuth((byte) 0, null);
            } else {
                // Skips the length byte, the id and two words; the second word is the TLV count at
                // ofs - 2. Example: a 5-byte id puts the count at offset 8 and the first TLV at
                // 10.
                int ofs = 1 + (p[0] & 0xFF) + 4;
                int status = 0;
                // Stops after the counted TLVs or when fewer than 4 bytes remain.
                for (int n = StringUtils2.readShort(p, ofs - 2); n > 0 && ofs + 4 <= p.length; --n) {
                    byte[] value = StringUtils2.readTlvValue(p, ofs);
                    int tag = StringUtils2.readShort(p, ofs);
                    if (6 == tag && value.length >= 4) {
                        // In TLV 6 the status bits are the low word, at byte 2.
                        status = StringUtils2.readShort(value, 2);
                    } else if (3 == tag && value.length >= 4) {
                        // TLV 3 holds seconds; the long literal turns them into milliseconds
                        // without int overflow.
                        c.timestamp = StringUtils2.readInt(value, 0) * 1000L;
                    } else if (0x0D == tag) {
                        c.clientType = (byte) (Signatures.primary.matches(value) ? 1 : 0);
                    }
                    ofs += 4 + value.length;
                }
                // The current status message is kept; with no TLV 6, status 0 maps to type 1.
                c.changeAuth(statusType(status), c.getAuthState().getMessage());
            }
            c.refreshState();
            refreshCounters(0);
        } else if (4 == family && 7 == command) {
            receiveMessage(p);
        } else if (4 == family && 0x14 == command) {
            // Typing SNACs open with an 8-byte cookie and a channel word, so the id's length byte
            // is at 10.
            int ofs = 10;
            String uin = StringUtils.fromByteRange(p, ofs + 1, p[ofs] & 0xFF);
            Contact c = findContact(uin);
            if (null != c && c.isListed()) {
                // The chat title changes only for a contact that has an open chat.
                c.getListItem().markTyping(2 == StringUtils2.readShort(p, ofs + 1 + (p[ofs] & 0xFF)));
            }
        } else if (2 == family && 6 == command) {
            String uin = StringUtils.fromByteRange(p, 1, p[0] & 0xFF);
            Contact c = findContact(uin);
            // The text TLV comes after the length byte, the id and two words.
            byte[] text = StringUtils2.readTlvValue(p, 1 + (p[0] & 0xFF) + 4);
            if (null != c && null != text) {
                // The status type is kept and only its message replaced; the same text is also
                // passed to sendText.
                c.changeAuth(c.getAuthState().getType(), StringUtils.fromBytes(text));
                c.sendText(StringUtils.fromBytes(text));
            }
        } else if (0x13 == family && 0x19 == command) {
            String uin = StringUtils.fromByteRange(p, 1, p[0] & 0xFF);
            // Command 0x19 becomes notification kind 3, carrying the reason read after the id.
            deliver(new Notification(this, 3, uin, readReason(p)));
        } else if (0x13 == family && 0x1B == command) {
            String uin = StringUtils.fromByteRange(p, 1, p[0] & 0xFF);
            Contact c = findContact(uin);
            // The byte after the id decides: 1 clears flag 2 and gives notification kind 1; any
            // other value gives kind 2.
            boolean granted = 1 == p[1 + (p[0] & 0xFF)];
            if (null != c && granted) {
                c.setFlag((byte) 2, false);
            }
            deliver(new Notification(this, granted ? 1 : 2, uin, null));
        }
    }

    private static String readReason(byte[] p) {
        // The reason is a length word after the id, then that many bytes, so with a 5-byte id the
        // word is at 6 and the text starts at 8; null when the word is missing.
        int ofs = 1 + (p[0] & 0xFF);
        if (ofs + 2 > p.length) {
            return null;
        }
        return StringUtils.fromByteRange(p, ofs + 2, StringUtils2.readShort(p, ofs));
    }

    /** SNAC 4, 7: cookie, channel, sender, TLVs; the text is in TLV 2, fragment 0x0101. */
    private void receiveMessage(byte[] p) {
        // Skips the 8-byte cookie and the channel word, reads the sender, then skips one word.
        // With a 5-byte sender ofs reaches 18; the word there counts leading TLVs to skip, and
        // TLVs start at 20.
        int ofs = 10;
        String uin = StringUtils.fromByteRange(p, ofs + 1, p[ofs] & 0xFF);
        ofs += 1 + (p[ofs] & 0xFF) + 2;
        int fixed = StringUtils2.readShort(p, ofs);
        ofs += 2;
        String text = null;
        while (ofs + 4 <= p.length) {
            byte[] value = StringUtils2.readTlvValue(p, ofs);
            if (null == value) {
                break;
            }
            // The first fixed TLVs are skipped whatever their tag.
            if (fixed > 0) {
                --fixed;
            } else if (2 == StringUtils2.readShort(p, ofs)) {
                // Fragments inside TLV 2 are walked the same way; the text starts 4 bytes into
                // fragment 0x0101, past the two words sendMessage writes as zero.
                for (int i = 0; i + 4 <= value.length;) {
                    byte[] fragment = StringUtils2.readTlvValue(value, i);
                    if (null == fragment) {
                        break;
                    }
                    if (0x0101 == StringUtils2.readShort(value, i) && fragment.length >= 4) {
                        // A later 0x0101 fragment replaces the text of an earlier one.
                        text = StringUtils.fromByteRange(fragment, 4, fragment.length - 4);
                    }
                    i += 4 + fragment.length;
                }
            }
            ofs += 4 + value.length;
        }
        // A missing or empty text delivers nothing.
        if (!StringUtils.isEmpty(text)) {
            deliver(new TextMessage(uin, this, StringUtils2.getTime(false), text, false));
        }
    }

    /** Messages from senders out of the roster go through the spam filter first. */
    private void deliver(ChatMessage message) {
        String sender = message.getName();
        Contact c = findContact(sender);
        // A contact that exists but is not in the roster also goes through the filter; only an id
        // with no contact at all gets a new temporary one.
        if (null == c || !contains(c)) {
            // When the filter returns true the message is dropped without being acknowledged.
            if (SpamFilter.filterMessage(this, message)) {
                return;
            }
            if (null == c) {
                c = createContact(sender);
                addTemporary(c);
            }
        }
        // Runs for every delivered message, notifications included, before the contact handles it.
        showMessage(sender);
        c.handleEvent(message);
    }
}
