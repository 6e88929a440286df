package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Needs prosody with stubs/prosody.cfg.lua, the users alice/alicepw and bob/bobpw, and dnsmasq
 * with the SRV record of xmpp.test, as .ci/run starts them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XmppTest {
    /**
     * The time suffix gives each run a fresh room, so nothing left in an earlier run's room is
     * met.
     */
    private static final String ROOM = "room" + System.currentTimeMillis() + "@conference.xmpp.test";
    private static Stub gateway;
    private static XmppPeer bob;
    private static ContactStore me;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        gateway = Stub.gateway();
        bob = new XmppPeer("bob", "bobpw");
        ProtocolConnection alice = new ProtocolConnection();
        alice.open("xmpp.test", "socket://xmpp.test:5222");
        alice.login("alice", "alicepw", "setup");
        // The roster set puts Bob in Alice's group Friends under the name Bob, which a_ expects to
        // find.
        alice.request(new ProtocolResponse("iq").setAttribute("type", "set").add(new ProtocolResponse("query")
                .setAttribute("xmlns", "jabber:iq:roster").add(new ProtocolResponse("item")
                        .setAttribute("jid", "bob@xmpp.test").setAttribute("name", "Bob").add("group", "Friends"))));
        // A subscription left by an earlier run is dropped first, so the request reaches Bob.
        alice.send("<presence to='bob@xmpp.test' type='unsubscribe'/>");
        alice.send("<presence to='bob@xmpp.test' type='subscribe'/>");
        // Bob must receive the request before he accepts it.
        bob.await("type=\"subscribe\"");
        bob.send("<presence to='alice@xmpp.test' type='subscribed'/>");
        Emulator.sleep(500);
        // This setup session ends before the tests sign Alice on through the program.
        alice.disconnect();
    }

    @AfterClass
    public static void stop() {
        gateway.stop();
    }

    static void waitFor(final Contact c, final boolean authorized) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Polls until authorization matches in either direction, so the helper also waits
                // for a leave or a logout.
                return authorized == c.isAuthorized();
            }
        });
    }

    /** Adds an id through the add-contact form and its result screen. */
    static Contact add(String id) {
        new RenameTask(me).setMode((byte) 1);
        addFound(id);
        // Closing the result screen leaves the added contact in the store, where it is found by
        // id.
        Emulator.top().close();
        return me.findContact(id);
    }

    /** Fills the add-contact form and adds its one result. */
    static void addFound(String id) {
        Emulator.key(Emulator.FIRE);
        Emulator.textBox(id, true);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // A title ending in 1/1 means the search has shown its single result.
                return Emulator.top() instanceof TextScreen && ((TextScreen) Emulator.top()).getTitle().endsWith("1/1");
            }
        });
        Emulator.key(Emulator.LEFT_SOFT);
        // Entry 0 on the result adds it.
        ChatTest.pick(0);
    }

    /** Sets the nick in the room settings form (8), which joins the room with it. */
    static void nick(IrcChannel room, String nick) {
        // Entry 8 on the room opens its settings form; FIRE edits the first field, which takes the
        // nick.
        ChatTest.choose(room, 8);
        Emulator.key(Emulator.FIRE);
        Emulator.textBox(nick, true);
        Emulator.key(Emulator.LEFT_SOFT);
    }

    @Test
    public void a_signOnShowsTheRosterAndRefusesWrongPasswords() {
        Emulator.start();
        Account a = new Account();
        a.protocol = 2;
        a.login = "alice@xmpp.test";
        a.password = "wrong";
        Application.getInstance().startAccount(a);
        // The wrong password must end on the "Error #111.0" screen before the right one signs on.
        Emulator.waitForScreen("Error #111.0");
        Emulator.top().close();
        me = Stub.signOn((byte) 2, "alice@xmpp.test", "alicepw");
        ItemMenu list = Application.getInstance().getContactList();
        // Row 0 is the account node, so the first group is row 1; its title carries a count in
        // parentheses.
        ContactGroup friends = (ContactGroup) list.getRow(1);
        assertTrue(friends.getTitle().startsWith("Friends ("));
        assertTrue(friends.contacts.contains(me.findContact("bob@xmpp.test")));
        // Bob counts as authorized because of the subscription made in the class setup.
        waitFor(me.findContact("bob@xmpp.test"), true);
    }

    @Test
    public void b_roomJoinMembersAndActions() {
        final IrcChannel room = (IrcChannel) add(ROOM);
        assertTrue(room.isQuery());
        ChatTest.choose(room, 8);
        Emulator.key(Emulator.FIRE);
        // The first settings field takes the nick alice and the next is left empty before saving,
        // which joins the room.
        Emulator.textBox("alice", true);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.textBox("", true);
        Emulator.key(Emulator.LEFT_SOFT);
        waitFor(room, true);
        // Bob's card with the nickname Bobby is what the member info shows later.
        bob.send("<iq type='set' id='card'><vCard xmlns='vcard-temp'><NICKNAME>Bobby</NICKNAME></vCard></iq>");
        bob.await("id=\"card\"");
        bob.send("<presence to='" + ROOM + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return null != room.findUser("bob");
            }
        });
        ChatTest.choose(room, 1037);
        AffiliationList members = (AffiliationList) Emulator.top();
        assertEquals(4, members.getItemCount());
        // Bob's row: the menu offers the moderation entries to the owner.
        members.setSelectedIndex(3);
        Emulator.key(Emulator.LEFT_SOFT);
        ChoiceModel menu = ((ChoiceScreen) Emulator.top()).model;
        // Ids 5, 6 and 8 are the kick, ban and participant entries used below.
        assertTrue(-1 != menu.indexOfId(5) && -1 != menu.indexOfId(6) && -1 != menu.indexOfId(8));
        ChatTest.pick(0);
        // Entry 0 writes the nick into the chat input with a space on each side.
        assertEquals(" bob ", ((EditScreen) Emulator.top()).input.getText());
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.top().close();
        members.show();
        Emulator.key(Emulator.LEFT_SOFT);
        ChatTest.pick(1);
        assertTrue(Emulator.top() instanceof SelectionForm);
        // Entry 1 opens a private chat, whose contact id is the room id followed by Bob's nick.
        assertEquals(ROOM + "/bob", Application.getInstance().getCurrentContact().getId());
        Emulator.top().close();
        members.show();
        Emulator.key(Emulator.LEFT_SOFT);
        ChatTest.pick(4);
        // Entry 4 copies the nick to the clipboard; entry 3 below shows Bob's card.
        assertEquals("bob", KeyBindings.getClipboard());
        members.show();
        Emulator.key(Emulator.LEFT_SOFT);
        ChatTest.pick(3);
        UserInfoTest.screenText("Bobby");
        Emulator.top().close();
        // Roles and kick, seen by the other client.
        members.show();
        members.setSelectedIndex(3);
        // Section 7 is triggered directly rather than from the menu and makes Bob a visitor; entry
        // 8 then makes him a participant again.
        members.writeSection(null, null, 7);
        bob.await("role=\"visitor\"");
        members.show();
        members.setSelectedIndex(3);
        Emulator.key(Emulator.LEFT_SOFT);
        ChatTest.pick(8);
        bob.await("role=\"participant\"");
        members.show();
        members.setSelectedIndex(3);
        Emulator.key(Emulator.LEFT_SOFT);
        ChatTest.pick(5);
        // Status 307 in Bob's presence marks the kick; after he rejoins, status 301 marks the ban.
        bob.await("code=\"307\"");
        // Bob comes back and is banned by his real id.
        bob.send("<presence to='" + ROOM + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return null != room.findUser("bob");
            }
        });
        // The list is opened again because Bob has left and rejoined.
        ChatTest.choose(room, 1037);
        members = (AffiliationList) Emulator.top();
        members.setSelectedIndex(3);
        Emulator.key(Emulator.LEFT_SOFT);
        ChatTest.pick(6);
        bob.await("code=\"301\"");
    }

    @Test
    public void c_leaveJoinNickAndTopic() {
        final IrcChannel left = (IrcChannel) me.findContact(ROOM);
        // Entry 7 leaves the room.
        ChatTest.choose(left, 7);
        waitFor(left, false);
        // A room left drops out of the list; it is added again to join it.
        assertNull(me.findContact(ROOM));
        final IrcChannel room = (IrcChannel) add(ROOM);
        // Entry 6 joins the room that was added again.
        ChatTest.choose(room, 6);
        waitFor(room, true);
        // A new nick: the room confirms it.
        nick(room, "alice2");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return null != room.findUser("alice2");
            }
        });
        // The room's display name follows the confirmed own nick.
        assertEquals("alice2", room.getDisplayName());
        // A nick in use is refused and rolled back.
        String other = "room-b" + System.currentTimeMillis() + "@conference.xmpp.test";
        // Bob creates the second room first; status 110 in his own presence confirms he is in, and
        // then he sets its topic.
        bob.send("<presence to='" + other + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        bob.await("code=\"110\"");
        bob.send("<message to='" + other + "' type='groupchat'><subject>Hello topic</subject></message>");
        bob.await("Hello topic");
        final IrcChannel second = (IrcChannel) add(other);
        nick(second, "alice");
        waitFor(second, true);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // The topic reaches Alice as the message of the room's auth state.
                return "Hello topic".equals(second.getAuthState().getMessage());
            }
        });
        // Asking for bob, the nick Bob holds, must leave the display name at alice.
        nick(second, "bob");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return "alice".equals(second.getDisplayName());
            }
        });
    }

    @Test
    public void d_transportLogInOutAndAdd() {
        final IrcChannel gw = (IrcChannel) add("gw.xmpp.test");
        // Entries 0 and 1 log in to and out of the transport, seen as authorization turning on and
        // off; entry 5 opens its add form.
        ChatTest.choose(gw, 0);
        waitFor(gw, true);
        ChatTest.choose(gw, 1);
        waitFor(gw, false);
        ChatTest.choose(gw, 5);
        addFound("123");
        Contact added = me.findContact("123@gw.xmpp.test");
        assertNotNull(added);
        waitFor(added, true);
    }

    @Test
    public void e_registration() {
        // Points lookups at the local dnsmasq, which holds the SRV record of xmpp.test.
        Settings.setString(Settings.DNS_SERVER, "127.0.0.1");
        // A name with the time in it keeps the account new on each run.
        final String user = "carol" + System.currentTimeMillis();
        register("xmpp.test", user, "carolpw");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                ContactStore s = Application.getInstance().getStore();
                // Success is a connected store whose screen name is the new account's id.
                return s.isConnected() && (user + "@xmpp.test").equals(s.screenName);
            }
        });
        // The same name again: the server's error is shown.
        register("xmpp.test", user, "carolpw");
        Emulator.waitForScreen("Error #102.0");
        Emulator.top().close();
        // A server that can't be reached: its error is shown too.
        new SessionAuthTask(new EventDispatcher()).cancel();
        Emulator.key(Emulator.FIRE);
        Emulator.textBox("nowhere.test", true);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen("Error #102.0");
        Emulator.top().close();
        // Without an SRV record the domain itself is asked on port 5222.
        register("plain.test", user, "davepw");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return (user + "@plain.test").equals(Application.getInstance().getStore().screenName)
                        && Application.getInstance().getStore().isConnected();
            }
        });
        // The store of the new plain.test account replaces me, so f_ works on that account.
        me = Application.getInstance().getStore();
    }

    private static void register(String server, String user, String password) {
        // After cancel, the top screen takes the server name in its first field.
        new SessionAuthTask(new EventDispatcher()).cancel();
        Emulator.key(Emulator.FIRE);
        Emulator.textBox(server, true);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Waits for the next form, recognised by its item with id 2.
                return Emulator.top() instanceof MenuForm && null != ((MenuForm) Emulator.top()).findItem(2);
            }
        });
        MenuForm form = (MenuForm) Emulator.top();
        for (int i = 0; i < form.getItemCount(); ++i) {
            MenuItem item = (MenuItem) form.items.elementAt(i);
            // Items with an id above 0 are fields; 65536 is the MIDP TextField.PASSWORD flag, so
            // that field gets the password and every other field the user name.
            if (item.id > 0) {
                form.setSelectedIndex(i);
                Emulator.key(Emulator.FIRE);
                Emulator.textBox(65536 == item.flags ? password : user, true);
            }
        }
        Emulator.key(Emulator.LEFT_SOFT);
    }

    @Test
    public void f_ownPhotoFromAFile() throws Exception {
        FileBrowserTest.files();
        UserInfoTest.account(3);
        // A single letter only waits for the own details to show.
        UserInfoTest.screenText("u");
        final TextScreen profile = (TextScreen) Emulator.top();
        Emulator.key(Emulator.LEFT_SOFT);
        // Entry 1046 opens a file browser for the photo; the wait lets its listing fill.
        ChatTest.pick(1046);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.top() instanceof FileBrowserScreen && ((FileBrowserScreen) Emulator.top()).getItemCount() > 0;
            }
        });
        // The key steps, with pauses between them, pick the file in the browser.
        Emulator.key(Emulator.FIRE);
        Emulator.sleep(1000);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.sleep(1000);
        Emulator.key(Emulator.FIRE);
        final ContactItem own = me.ownInfo;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return null != own.photo;
            }
        });
        // The loaded photo is stored with its type in the PHOTO field.
        assertEquals("image/png", own.contactFields.getProperty("PHOTO", "TYPE"));
        profile.show();
        Emulator.key(Emulator.LEFT_SOFT);
        // Entry 1045 removes the photo at once.
        ChatTest.pick(1045);
        assertNull(own.photo);
        // A text file is not an image, so loading it sets no photo and leaves no PHOTO field.
        own.loadPhoto("/c/notes.txt");
        assertNull(own.photo);
        assertFalse(own.contactFields.fields.containsKey("PHOTO"));
    }
}
