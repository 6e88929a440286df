/*
 * Signs an account on against a listener that accepts the connection but never answers, then
 * expects the stalled login to end on the "Error #118.0" screen with the store not connected.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.junit.Test;

public class SignOnTimeoutTest {

    @Test
    public void stalledLoginEndsWithTheTimeoutError() throws Exception {
        ServerSocket silent = new ServerSocket(5190);
        Emulator.start();
        Account a = new Account();
        a.login = "111111";
        a.password = "secret";
        Application.getInstance().startAccount(a);
        // accept() returns only once the program has connected, so the wait below starts from a
        // live but silent connection.
        java.net.Socket s = silent.accept();
        // The login gives up after 20 s; the wait below covers 20 s more.
        Emulator.sleep(10000);
        Emulator.waitForScreen("Error #118.0");
        assertFalse(Application.getInstance().getStore().isConnected());
        s.close();
        silent.close();
    }
}
