/*
 * Starts the MIDlet, types a login into the account form's text box, cancels it, and checks that
 * no account was saved.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AccountCancelTest {

    @Test
    public void cancelLeavesNothingStored() {
        Emulator.start();
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.textBox("12345", true);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertNull(Application.loadAccount());
    }
}
