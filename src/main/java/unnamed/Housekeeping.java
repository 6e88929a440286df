package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps a signed-on session alive: every minute a FLAP keep-alive, and the HTTP keep-alive of
 * UpdateChecker.
 */
public final class Housekeeping extends TimerTask {
    private static Timer timer;
    /** One keep-alive job, so each request closes the connection of the one before. */
    private static final UpdateChecker keepAlive = new UpdateChecker(1);

    private Housekeeping() {
    }

    public static synchronized void start() {
        if (null == timer) {
            timer = new Timer();
            timer.schedule(new Housekeeping(), 60000, 60000);
        }
    }

    public final void run() {
        ContactStore store = Application.getInstance().getStore();
        if (store instanceof PhoneBook && store.isConnected()) {
            ((PhoneBook) store).connection.sendKeepAlive();
            keepAlive.start();
        }
    }
}
