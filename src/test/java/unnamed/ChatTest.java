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

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    private static Stub stub;
    private static ContactStore me;
    private static PhoneBook bob;

    /**
     * Runs once, in this order: starts the server, signs the MIDlet on as 111111, then connects
     * Bob as a separate store.
     */
    @BeforeClass
    public static void signOn() throws Exception {
        stub = Stub.oscar();
        me = Stub.signOn((byte) 0, "111111", "secret");
        bob = (PhoneBook) other("222222", "bobpw");
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    /**
     * Builds a PhoneBook outside the MIDlet for the given login and blocks until it reports
     * connected, so callers can send at once; waitFor fails after 200 polls 100 ms apart.
     */
    static ContactStore other(String login, String password) {
        Account a = new Account();
        a.login = login;
        a.password = password;
        final ContactStore s = new PhoneBook(a);
        s.connect();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return s.isConnected();
            }
        });
        return s;
    }

    /**
     * The null checks let waitLine poll before the contact or its first message exists; either
     * case yields null.
     */
    static String lastLine(ContactStore store, String id) {
        Contact c = store.findContact(id);
        ChatMessage m = null == c ? null : c.getMessage();
        return null == m ? null : m.getDisplayText();
    }

    /**
     * Polls until the newest line of contact id in store equals text, so asynchronous delivery is
     * awaited rather than slept for.
     */
    static void waitLine(final ContactStore store, final String id, final String text) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return text.equals(lastLine(store, id));
            }
        });
    }

    /** Opens the contact's menu, or its submenu (1038) for the entries there, and fires on the entry. */
    static void choose(Contact c, int id) {
        // indexOfId returns -1 when id is not on the top menu; then the 1038 entry is picked first
        // and id is searched in the screen it opens.
        new ChoiceScreen(c.createMenu(c.getOwner())).show();
        if (-1 == ((ChoiceScreen) Emulator.top()).model.indexOfId(id)) {
            pick(1038);
        }
        pick(id);
    }

    /**
     * Counts key presses from the first row, so index 0 sends only fire; an id missing from the
     * menu gives -1 and also just fires.
     */
    static void pick(int id) {
        int index = ((ChoiceScreen) Emulator.top()).model.indexOfId(id);
        for (int i = 0; i < index; ++i) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
    }

    /**
     * The key path from row 0 of the list must end in EditScreen, which the assertion checks
     * before typing.
     */
    @Test
    public void a_writeInTheEditorAndReceive() {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return me.findContact("222222").isAuthorized();
            }
        });
        ItemMenu list = Application.getInstance().getContactList();
        list.show();
        list.setSelectedIndex(0);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.top() instanceof EditScreen);
        // Multi-tap: the first letter is a capital, '#' makes the next one a capital.
        Emulator.keys("44");
        // Each 700 ms pause ends the multi-tap cycle, so the two '555' groups give two letters
        // instead of cycling on one key; '2' adds a letter that the right soft key then removes,
        // and two lefts put the cursor before 'lo' where '0' enters the space.
        Emulator.sleep(700);
        Emulator.keys("33");
        Emulator.sleep(700);
        Emulator.key('#');
        Emulator.keys("555");
        Emulator.sleep(700);
        Emulator.keys("555");
        Emulator.sleep(700);
        Emulator.keys("666");
        Emulator.sleep(700);
        Emulator.keys("2");
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        Emulator.sleep(700);
        Emulator.keys("0");
        EditScreen editor = (EditScreen) Emulator.top();
        assertEquals("HeL lo", editor.input.getText());
        // Fire sends; Bob's store must get the same text, and the sender's own chat shows it as
        // its last line too.
        Emulator.key(Emulator.FIRE);
        waitLine(bob, "111111", "HeL lo");
        assertEquals("HeL lo", lastLine(me, "222222"));
        // After sending, the top screen is a SelectionForm rather than the editor.
        assertTrue(Emulator.top() instanceof SelectionForm);
        // With setting 109 the keyboard types its own letters, left moves the cursor; Enter sends.
        Settings.setInt(109, 1);
        // Action 1001 opens the editor directly, without walking the menu.
        new ContactActionHandler(me, me.findContact("222222")).handleAction(1001);
        Emulator.keys("hi");
        Emulator.sleep(700);
        Emulator.key(Emulator.LEFT);
        Emulator.keys("x");
        // Code 10 is the line feed character.
        Emulator.key(10);
        waitLine(bob, "111111", "hxi");
        // The setting is put back because Settings are shared with the later tests, which type
        // with multi-tap.
        Settings.setInt(109, 0);
        // Bob answers: the chat gets the line, and the contact list marks Bob.
        bob.sendMessage(bob.findContact("111111"), "Hello Alice", true);
        waitLine(me, "222222", "Hello Alice");
        assertTrue(me.findContact("222222").isListed());
    }

    @Test
    public void b_spamFilterAsksUnknownSenders() throws Exception {
        ContactStore mail = other("alice@example.com", "mailpw");
        Contact toMe = mail.getOrCreate("111111");
        Settings.setString(29, "viagra");
        // This first message holds the word in setting 29 and is sent before setting 158 is on; no
        // reply is awaited for it.
        mail.sendMessage(toMe, "cheap viagra", false);
        Settings.setEnabled(158, true);
        Settings.setString(24, "What is 2+2?");
        Settings.setString(25, "Thanks");
        Settings.setString(26, "4");
        mail.sendMessage(toMe, "hello", false);
        // The unknown sender gets a fixed line followed by the question from setting 24.
        waitLine(mail, "111111", "I don\u2019t like spam!\nWhat is 2+2?");
        // Sending the text of setting 26 is answered with the text of setting 25.
        mail.sendMessage(toMe, "4", false);
        waitLine(mail, "111111", "Thanks");
        // The filtered message only shows as a notice.
        assertEquals("* H5: 4", lastLine(me, "alice@example.com"));
        // After the right answer the same sender's messages reach the chat as plain lines.
        mail.sendMessage(toMe, "hello again", false);
        waitLine(me, "alice@example.com", "hello again");
        // Turning the filter off and disconnecting keeps later tests from seeing either the filter
        // or a second session.
        Settings.setEnabled(158, false);
        Settings.setString(29, "");
        mail.disconnect();
    }

    @Test
    public void c_contactActions() throws Exception {
        final Contact b = me.findContact("222222");
        // Wake-up: Bob sees it as an action line.
        choose(b, 13);
        // Waits until Bob's newest message from 111111 is a wakeup, then checks that its display
        // text is an action line.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                ChatMessage m = bob.findContact("111111").getMessage();
                return null != m && m.isWakeup();
            }
        });
        assertTrue(bob.findContact("111111").getMessage().getDisplayText().startsWith("/me "));
        choose(b, 1001);
        assertTrue(Emulator.top() instanceof EditScreen);
        Emulator.key(Emulator.LEFT_SOFT);
        // With the clipboard set, action 1002 opens the editor holding the copied text with a
        // space on each side.
        KeyBindings.copyText("pasted");
        choose(b, 1002);
        assertEquals(" pasted ", ((EditScreen) Emulator.top()).input.getText());
        Emulator.key(Emulator.LEFT_SOFT);
        // Entries 1006, 1005, 1038 and 1025 each open a screen that is checked by type or by its
        // first id and closed before the next choose.
        choose(b, 1006);
        assertTrue(Emulator.top() instanceof StatusController);
        Emulator.top().close();
        choose(b, 1005);
        assertEquals(13, ((ChoiceScreen) Emulator.top()).model.getIdAt(0));
        Emulator.top().close();
        choose(b, 1038);
        assertEquals(13, ((ChoiceScreen) Emulator.top()).model.getIdAt(0));
        Emulator.top().close();
        choose(b, 1025);
        assertTrue(Emulator.top() instanceof TextScreen);
        Emulator.top().close();
        // Action 1007 empties the chat: no form items and no stored records remain.
        choose(b, 1007);
        assertEquals(0, b.getListItem().form.getItemCount());
        assertEquals(0, b.getListItem().getView().records.size());
        // Rename: the server list keeps the new name.
        choose(b, 1009);
        Emulator.textBox("Bobby", true);
        // The record's fields are owner, contact, group id and name; the name Bobby must appear
        // with group 1.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return stub.data().contains("contact\t111111\t222222\t1\tBobby");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Move to the other group that accepts contacts.
        new ContactActionHandler(me, b).handleAction(1015);
        // Fire takes the chooser's first row; the record then shows group 2, matching getGroupId
        // below.
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return stub.data().contains("contact\t111111\t222222\t2\tBobby");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        assertEquals(2, b.getGroupId());
        // The visible list entry takes Bob off the list, and the menu shows it.
        assertTrue(b.isOnline());
        choose(b, 1034);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !b.isOnline();
            }
        });
        // Taking Bob off the list leaves no permit record for him on the server.
        assertFalse(stub.data().contains("permit\t111111\t222222"));
        ChoiceModel sub = new ChoiceModel();
        b.addStatusIcons(sub);
        // After the change the contact's status icon for entry 1034 carries the label v5.
        assertEquals("v5", sub.getLabel(1034));
        // Authorize the contact that waits for it.
        Contact carol = me.findContact("333333");
        assertFalse(carol.isAllowed());
        choose(carol, 1004);
        assertTrue(carol.isAllowed());
        // Remove and delete take contacts off the server list.
        new ContactActionHandler(me, me.findContact("444444")).handleAction(1022);
        new ContactActionHandler(me, carol).handleAction(1021);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return !stub.data().contains("contact\t111111\t444444") && !stub.data().contains("contact\t111111\t333333");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // The local store drops 444444 as well.
        assertFalse(me.contains(me.findContact("444444")));
        // Close stops the presence, the group selection sets the group, an unknown code goes to the contact.
        choose(b, 1012);
        ItemMenu list = Application.getInstance().getContactList();
        // Row 1 of the list is the Friends group; selecting it lets action 1016 move Bob into its
        // group id, 1.
        list.setSelectedIndex(1);
        assertEquals("Friends", ((ContactGroup) list.getRow(1)).title);
        new ContactActionHandler(me, b).handleAction(1016);
        assertEquals(1, b.getGroupId());
        // Action 1036 ends with an ignore record for Bob on the server.
        new ContactActionHandler(me, b).handleAction(1036);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return stub.data().contains("ignore\t111111\t222222");
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void d_statusScreenAndChatLines() throws Exception {
        Contact b = me.findContact("222222");
        // showInfo puts a StatusController on top, holding at least two items.
        new ContactActions(b).showInfo();
        StatusController status = (StatusController) Emulator.top();
        assertTrue(status.getItemCount() >= 2);
        // The first entry of the left soft menu copies the whole status text to the clipboard.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.FIRE);
        assertEquals(status.getText(), KeyBindings.getClipboard());
        status.show();
        // The second entry copies text with a line break after its first character.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertTrue(KeyBindings.getClipboard().indexOf('\n') > 0);
        // Notifications of each type.
        ListItem chat = b.getListItem();
        // Each type is added to Bob's chat; the last block of the chat form must end with that
        // notification's body.
        int[] types = {1, 2, 3, 7, 9};
        for (int i = 0; i < types.length; ++i) {
            Notification n = new Notification(me, types[i], "222222", "why");
            chat.add(n);
            assertTrue(chat.form.model.blockAt(chat.form.getItemCount() - 1).plainText().endsWith(n.getBody()));
        }
        assertNotNull(chat.getLastMessage());
    }
}
