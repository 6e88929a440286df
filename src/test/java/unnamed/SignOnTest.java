/*
 * Signs on against the Stub server and checks the contact list built from its data. Rows are read
 * back as titles joined by '|', such as "111111|Friends (0/2)|Work (0/1)|". The test expands and
 * collapses a group, watches a second PhoneBook sign on as Bob and raise the online count, and
 * hides offline contacts through a setting. Failed sign-ons must show an error screen and leave
 * the store disconnected and empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignOnTest {
    private static Stub stub;

    @BeforeClass
    public static void startServer() throws Exception {
        stub = Stub.oscar();
    }

    @AfterClass
    public static void stopServer() {
        stub.stop();
    }

    /**
     * Group titles carry online and total counts: Friends reads (0/2), then (1/2) once Bob is
     * online.
     */
    private static String rows() {
        ItemMenu list = Application.getInstance().getContactList();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.getItemCount(); ++i) {
            sb.append(list.getRow(i).getTitle()).append('|');
        }
        return sb.toString();
    }

    /**
     * Closes the error screen, so the next call waits for its own screen.
     */
    private static void failWith(String login, String password, String error) {
        Account a = new Account();
        a.login = login;
        a.password = password;
        Application.getInstance().startAccount(a);
        Emulator.waitForScreen(error);
        assertFalse(Application.getInstance().getStore().isConnected());
        assertEquals(0, Application.getInstance().getStore().contacts.size());
        Emulator.top().close();
    }

    @Test
    public void signOnShowsTheListAndItsRules() throws Exception {
        ContactStore store = Stub.signOn((byte) 0, "111111", "secret");
        assertTrue(store instanceof PhoneBook);
        assertEquals("111111|Friends (0/2)|Work (0/1)|", rows());
        // Fire on a group expands and collapses it; the groups keep their order.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals("111111|Friends (0/2)|Bob|Dave|Work (0/1)|", rows());
        // Down onto Bob; the left soft key opens his menu, whose first id is 1001.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.LEFT_SOFT);
        ChoiceModel menu = ((ChoiceScreen) Emulator.top()).model;
        assertEquals(1001, menu.getIdAt(0));
        // The right soft key closes the menu, and up and fire collapse Friends again.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        assertEquals("111111|Friends (0/2)|Work (0/1)|", rows());
        // Bob signs on: he is counted online and sorted first.
        Account bob = new Account();
        bob.login = "222222";
        bob.password = "bobpw";
        PhoneBook other = new PhoneBook(bob);
        other.connect();
        // Bob's presence arrives asynchronously, so the count is polled.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return rows().startsWith("111111|Friends (1/2)");
            }
        });
        // Fire expands Friends again, since the selection is still on it.
        Emulator.key(Emulator.FIRE);
        Settings.setInt(65, 0);
        Application.getInstance().updateContactList();
        assertEquals("111111|Friends (1/2)|Bob|Dave|Work (0/1)|", rows());
        // Hiding offline contacts leaves Dave out.
        Settings.setEnabled(130, true);
        store.refreshCounters(0);
        assertEquals("111111|Friends (1/2)|Bob|Work (0/1)|", rows());
        Settings.setEnabled(130, false);
        other.disconnect();
    }

    @Test
    public void mailNameSignsOnWithTheOldLogin() {
        Stub.signOn((byte) 0, "alice@example.com", "mailpw");
        // A login with '@' is listed under its own Mail group.
        assertEquals("alice@example.com|Mail (0/2)|", rows());
    }

    @Test
    public void wrongPasswordAndUnknownIdShowTheError() {
        Emulator.start();
        // A wrong password and an unknown login end in different error screens.
        failWith("111111", "wrong", "Error #111.5");
        failWith("999999", "secret", "Error #110.1");
    }
}
