package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes a_ to d_ run in sequence on the one signed-on session from the class setup.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UserInfoTest {
    private static Stub stub;
    private static ContactStore me;

    @BeforeClass
    public static void signOn() throws Exception {
        stub = Stub.oscar();
        me = Stub.signOn((byte) 0, "111111", "secret");
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    /**
     * Polls until the top screen is a text screen containing the part, then returns that screen's
     * full text.
     */
    static String screenText(final String part) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.top() instanceof TextScreen && text((TextScreen) Emulator.top()).contains(part);
            }
        });
        return text((TextScreen) Emulator.top());
    }

    static String text(TextScreen s) {
        // finish(true) puts the screen's text on the clipboard, where it is read back; whatever
        // the clipboard held before is lost.
        s.finish(true);
        return KeyBindings.getClipboard();
    }

    /** Opens the account node's menu and fires on the entry. */
    static void account(int id) {
        Application.getInstance().getContactList().show();
        // Row 0 is the account node; the left soft key opens its menu and the entry is picked by
        // id.
        Application.getInstance().getContactList().setSelectedIndex(0);
        Emulator.key(Emulator.LEFT_SOFT);
        ChatTest.pick(id);
    }

    @Test
    public void a_userInfoShowsTheSectionsAndCopies() {
        // Entry 1018 on contact 222222 requests the user details.
        ChatTest.choose(me.findContact("222222"), 1018);
        // The sections arrive one by one.
        for (String part : new String[] {"Likes chess", "Bob Berg", "bob@example.com", "5.03.1999", "Engineer"}) {
            screenText(part);
        }
        // The screen is filled again for each section; the last one may still come.
        Emulator.sleep(500);
        TextScreen view = (TextScreen) Emulator.top();
        // FIRE on the third row copies that row's text to the clipboard.
        view.setSelectedIndex(2);
        Emulator.key(Emulator.FIRE);
        assertEquals(view.getText(), KeyBindings.getClipboard());
        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.top() != view);
    }

    @Test
    public void b_ownDetailsAreSavedAndReadBack() throws Exception {
        account(3);
        screenText("Anders");
        Emulator.key(Emulator.LEFT_SOFT);
        // Entry 1044 opens the form for the own details; FIRE edits its first field, which takes
        // the nick.
        ChatTest.pick(1044);
        MenuForm form = (MenuForm) Emulator.top();
        Emulator.key(Emulator.FIRE);
        Emulator.textBox("Alicia", true);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return stub.data().contains("nick=Alicia");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        Emulator.top().close();
        account(3);
        screenText("Alicia");
        Emulator.top().close();
    }

    @Test
    public void c_searchAndAdd() throws Exception {
        account(1);
        MenuForm form = (MenuForm) Emulator.top();
        form.setSelectedIndex(form.items.indexOf(form.findItem(1005)));
        Emulator.key(Emulator.FIRE);
        Emulator.textBox("Oslo", true);
        Emulator.key(Emulator.LEFT_SOFT);
        screenText("alice@example.com");
        TextScreen view = (TextScreen) Emulator.top();
        // The title ends with the shown result and the count, here the first of three.
        assertEquals("F2 1/3", view.getTitle());
        // Right steps to the next result; left back.
        Emulator.key(Emulator.RIGHT);
        assertEquals("F2 2/3", view.getTitle());
        Emulator.key(Emulator.LEFT);
        assertEquals("F2 1/3", view.getTitle());
        while (!text(view).contains("eve@example.com")) {
            Emulator.key(Emulator.RIGHT);
        }
        // Add to one of the two groups that accept contacts.
        Emulator.key(Emulator.LEFT_SOFT);
        // Entry 0 adds the shown user; the choice lists the groups that accept contacts, and DOWN
        // picks the second.
        ChatTest.pick(0);
        assertTrue(Emulator.top() instanceof ChoiceScreen);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return stub.data().contains("contact\t111111\t555555\t2\tEve");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Chat with the found user.
        Emulator.key(Emulator.LEFT_SOFT);
        ChatTest.pick(3);
        assertTrue(Emulator.top() instanceof SelectionForm);
        Emulator.top().close();
        // Cancel on the results shows the form again, and cancel there the contact list.
        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.top() instanceof MenuForm);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.top() == Application.getInstance().getContactList());
        // With no group that accepts contacts, adding shows the alert.
        for (int i = 0; i < me.groups.size(); ++i) {
            ((ContactGroup) me.groups.elementAt(i)).flags = 0;
        }
        // Mode 1 opens the add-contact form, which looks up the id typed into it.
        new RenameTask(me).setMode((byte) 1);
        Emulator.key(Emulator.FIRE);
        Emulator.textBox("333333", true);
        Emulator.key(Emulator.LEFT_SOFT);
        screenText("carol@example.com");
        me.findContact("333333").setHidden(true);
        Emulator.key(Emulator.LEFT_SOFT);
        ChatTest.pick(0);
        assertEquals("Error #161.0", ((TextScreen) Emulator.top()).getTitle());
        Emulator.top().close();
    }

    @Test
    public void d_searchWithoutMatchShowsNone() {
        account(1);
        MenuForm form = (MenuForm) Emulator.top();
        form.setSelectedIndex(form.items.indexOf(form.findItem(1005)));
        Emulator.key(Emulator.FIRE);
        Emulator.textBox("Nowhere", true);
        Emulator.key(Emulator.LEFT_SOFT);
        // A search with no match has no text to wait for, so a fixed pause takes the place of a
        // wait.
        Emulator.sleep(1500);
        TextScreen view = (TextScreen) Emulator.top();
        assertEquals(1, view.getItemCount());
        // One row with the text X3 marks the empty result.
        assertEquals("X3", view.getText());
    }
}
