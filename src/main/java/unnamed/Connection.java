/*
 * Runs one socket session for a contact store. connect opens a transport, starts a reader thread
 * on run, and starts a one-second timer that drops expired or ready tasks. run reads each FLAP
 * frame, a 6-byte header then a body, and passes the parsed packet to dispatch. dispatch offers
 * the packet to the tasks in order and, when none handles it, to the store. The transport field is
 * the shared state: replacing it in connect or clearing it in close ends the old reader loop.
 * addTask and dispatch share this object's monitor.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The session of a numeric-id account: FLAP frames over one socket, handed to the running tasks
 * and then to the contact store. Tasks that are ready or expired are dropped.
 */
public final class Connection implements Runnable {
    private PhoneBook store;
    private Transport transport;
    private Vector tasks = new Vector();
    private int transactionId;
    private Timer timer;

    public Connection(PhoneBook store) {
        this.store = store;
    }

    public final PhoneBook getContactStore() {
        return this.store;
    }

    public final synchronized int nextTransactionId() {
        // Cycles through 1..0x7FFF and never yields 0: from 0 it gives 0 % 0x7FFF + 1 = 1, and
        // from 0x7FFF it gives 0 + 1 = 1 again.
        this.transactionId = this.transactionId % 0x7FFF + 1;
        return this.transactionId;
    }

    /** Connects to "host:port"; an open socket is closed first. */
    public final void connect(String address) {
        Transport old = this.transport;
        Transport t = new Transport();
        t.connection.open("socket://" + address);
        // The new transport is stored before the old one is closed, so the old reader sees a
        // different transport and does not report the exception that the close causes.
        this.transport = t;
        if (null != old) {
            old.connection.close();
        }
        // Each connect starts a fresh reader thread, which captures the transport current at its
        // start.
        new Thread(this).start();
        // The timer is made once and reused by later connects, until close cancels it and sets it
        // to null.
        if (null == this.timer) {
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                public void run() {
                    expireTasks();
                }
            }, 1000, 1000);
        }
    }

    public final boolean isConnected() {
        return null != this.transport;
    }

    /** Starts the task; packets that arrive meanwhile wait until start returns. */
    public final synchronized void addTask(Task task) {
        task.client = this;
        this.tasks.addElement(task);
        // If start throws, the task is taken back out and the error is reported, which may close
        // the whole session when it is fatal.
        try {
            task.start();
        } catch (Exception e) {
            this.tasks.removeElement(task);
            reportError(e);
        }
    }

    public final void send(Packet packet) {
        Transport t = this.transport;
        // With no transport, the packet is dropped without an error.
        if (null == t) {
            return;
        }
        byte[] body = packet.toBytes();
        // The frame keeps six bytes ahead of the body for the header, and Block.put is given the
        // channel and the body length for them.
        byte[] frame = new byte[6 + body.length];
        Block.put(frame, packet.getChannel(), body.length);
        System.arraycopy(body, 0, frame, 6, body.length);
        // Locking on the transport keeps a frame from send and a keep-alive from interleaving
        // their bytes on the socket.
        synchronized (t) {
            t.connection.writeBytes(frame, frame.length);
            t.connection.flush();
        }
    }

    /** Sends the FLAP keep-alive. */
    public final void sendKeepAlive() {
        Transport t = this.transport;
        if (null != t) {
            synchronized (t) {
                t.connection.writeBytes(new Header().getData(), 6);
                t.connection.flush();
            }
        }
    }

    public final void flushQueue() {
        Transport t = this.transport;
        if (null != t) {
            t.connection.flush();
        }
    }

    public final void close() {
        Transport t = this.transport;
        // The field is cleared before the socket closes, so run's loop stops and the read
        // exception the close causes is not reported.
        this.transport = null;
        if (null != t) {
            t.connection.close();
        }
        if (null != this.timer) {
            this.timer.cancel();
            this.timer = null;
        }
        this.tasks.removeAllElements();
    }

    /** Shows the error; a fatal one also ends the session. */
    public final void reportError(Exception e) {
        // Any other exception is wrapped in a BrowserException built from fixed codes, so the
        // store always receives this type.
        BrowserException error = e instanceof BrowserException ? (BrowserException) e : new BrowserException(120, 5);
        if (error.isFatal()) {
            // On a fatal error the session closes before the store is told, so the store sees it
            // already ended.
            close();
        }
        this.store.onError(error);
    }

    private void expireTasks() {
        Task[] all;
        // A snapshot is taken under the lock, and the checks then run without the lock. This lets
        // isExpired report an error that calls close without holding this monitor.
        synchronized (this) {
            all = new Task[this.tasks.size()];
            this.tasks.copyInto(all);
        }
        // isExpired may report an error that closes the connection and empties the tasks.
        for (int i = 0; i < all.length; ++i) {
            if (all[i].isExpired() || all[i].isReady()) {
                this.tasks.removeElement(all[i]);
            }
        }
    }

    /** Reads frames until the socket closes or another connect replaces it. */
    public final void run() {
        Transport t = this.transport;
        byte[] header = new byte[6];
        try {
            // The loop stops once connect or close changes the transport away from the one this
            // thread started with.
            while (t == this.transport) {
                t.readFully(header);
                // Bytes 4 and 5 of the header give the body length, and header[1] is the channel
                // passed to parse.
                byte[] data = new byte[StringUtils2.readShort(header, 4)];
                t.readFully(data);
                dispatch(Packet.parse(header[1], data));
            }
        } catch (Exception e) {
            // Errors from a transport that has already been replaced or closed are ignored.
            if (t == this.transport) {
                reportError(e);
            }
        }
    }

    private synchronized void dispatch(Packet packet) {
        try {
            // A ready task is removed, and i is stepped back so the next task is not skipped. A
            // task that handled the packet ends the search even if it was removed. Only unhandled
            // packets reach the store.
            for (int i = 0; i < this.tasks.size(); ++i) {
                Task task = (Task) this.tasks.elementAt(i);
                boolean handled = task.handle(packet);
                if (task.isReady()) {
                    this.tasks.removeElement(task);
                    --i;
                }
                if (handled) {
                    return;
                }
            }
            this.store.handlePacket(packet);
        } catch (Exception e) {
            reportError(e);
        }
    }
}
