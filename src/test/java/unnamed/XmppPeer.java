/*
 * A second XMPP session, signed on in the constructor, whose thread queues every stanza it reads,
 * so a test can send raw XML and wait for the reply or notice it expects.
 */
package unnamed;

import java.util.Vector;

/**
 * A second XMPP client for the tests, on the program's own stream class.
 */
final class XmppPeer implements Runnable {
    final ProtocolConnection stream = new ProtocolConnection();
    /**
     * Vector is synchronized: the reader thread adds while await scans and removes on the test's
     * thread.
     */
    final Vector stanzas = new Vector();

    XmppPeer(String user, String password) throws Exception {
        this.stream.open("xmpp.test", "socket://xmpp.test:5222");
        this.stream.login(user, password, "peer");
        this.stream.send("<presence/>");
        new Thread(this).start();
    }

    public void run() {
        try {
            while (true) {
                // The loop ends only when read throws; the thread then stops without a trace.
                this.stanzas.addElement(this.stream.read());
            }
        } catch (Exception e) {
        }
    }

    /** Waits for a stanza whose text holds the part. */
    ProtocolResponse await(final String part) {
        final ProtocolResponse[] found = new ProtocolResponse[1];
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                for (int i = 0; i < stanzas.size(); ++i) {
                    ProtocolResponse s = (ProtocolResponse) stanzas.elementAt(i);
                    if (s.toString().contains(part)) {
                        found[0] = s;
                        // The match is removed, so a later await for the same text needs a new
                        // stanza.
                        stanzas.removeElementAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    void send(String xml) {
        this.stream.send(xml);
    }
}
