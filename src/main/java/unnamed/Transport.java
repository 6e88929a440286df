/*
 * Holds a socket connection and forwards full-buffer reads to it.
 */
package unnamed;

public final class Transport {

    public SocketConnection connection = new SocketConnection();

    public final int readFully(byte[] buf) {
        return connection.readFully(buf);
    }
}
