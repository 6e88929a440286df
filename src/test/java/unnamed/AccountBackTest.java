package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Leaving the account form opened from the contact list; its own emulator, since AccountCancelTest ends the MIDlet. */
public class AccountBackTest {
    /** The stand-in stops with the test's JVM. */
    @BeforeClass
    public static void startServer() throws Exception {
        Stub.oscar();
    }

    @Test
    public void backFromTheAccountRowKeepsTheListAndTheAccount() {
        Emulator.start();
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.textBox("111111", true);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.textBox("secret", true);
        Emulator.key(Emulator.LEFT_SOFT);
        Stub.waitSignedOn();
        ItemMenu list = Application.getInstance().getContactList();
        // The account row's menu ends with the account form; the right soft key leaves it.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.top() instanceof MenuForm);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(list, Emulator.top());
        assertEquals(MainCanvas.instance, Emulator.current());
        assertTrue(Application.getInstance().getStore().isConnected());
        assertEquals("111111", Application.loadAccount().login);
    }
}
