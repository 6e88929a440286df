/*
 * Drives the account form shown at start. It picks a protocol through the row's popup and fills
 * login and password through the phone's own text box. It then confirms with the left soft key and
 * reads the saved account back to compare protocol, login and password.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountFormTest {

    @Test
    public void startShowsAccountFormAndOkStoresAccount() {
        Emulator.start();
        MenuForm form = (MenuForm) Emulator.top();
        assertEquals("UIN/E-mail", form.findItem(2).content.plainText().trim());
        // The protocol row opens the popup; two down and fire choose the third protocol.
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.top() instanceof ChoiceScreen);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(form, Emulator.top());
        assertEquals("jid", form.findItem(2).content.plainText().trim());
        // The login and password rows open the phone's text box.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.textBox("bob@nowhere.invalid", true);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.textBox("secret", true);
        assertEquals("bob@nowhere.invalid", form.getString(2));
        // The password row is checked only by its flags value; its text is compared only in the
        // saved account.
        assertEquals(65536, form.findItem(3).flags);
        Emulator.key(Emulator.LEFT_SOFT);
        Account stored = Application.loadAccount();
        assertEquals(2, stored.protocol);
        assertEquals("bob@nowhere.invalid", stored.login);
        assertEquals("secret", stored.password);
    }
}
