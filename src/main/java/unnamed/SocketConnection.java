/*
 * Wraps a stream connection with blocking and non-blocking reads, writes and traffic accounting.
 * open must succeed before any other call, since every other method uses the streams or connection
 * it sets. Failures become BrowserException with a pair of codes, and sneakyThrow lets methods
 * without a throws clause raise it unchecked. Byte counts are reported to TrafficStats scaled by
 * three halves.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SocketConnection {

    public StreamConnection connection;

    private OutputStream output;

    public InputStream input;

    public final void open(String url) {
        try {
            connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE);
            output = connection.openOutputStream();
            input = connection.openInputStream();
        } catch (ConnectionNotFoundException e) {
            throw sneakyThrow(new BrowserException(121, 0));
        } catch (IllegalArgumentException e) {
            throw sneakyThrow(new BrowserException(122, 0));
        } catch (SecurityException e) {
            throw sneakyThrow(new BrowserException(123, 9));
        } catch (IOException e) {
            throw sneakyThrow(new BrowserException(120, 0));
        } catch (Exception e) {
            throw sneakyThrow(new BrowserException(120, 10));
        }
    }

    public final int readByte() throws BrowserException {
        try {
            return input.read();
        } catch (Exception e) {
            throw new BrowserException(120, 4);
        }
    }

    public final void waitForData() {
        while (0 == available()) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {}
        }
    }

     public final int readAvailable(byte[] buf, int maxLen) throws BrowserException {
        try {
            // Caps the read at what the stream reports as available, so it never waits; with
            // nothing available it returns 0 and records no traffic.
            int toRead = Math.min(maxLen, input.available());
            if (toRead == 0) return 0;
            int bytesRead = input.read(buf, 0, toRead);
            if (-1 == bytesRead) throw new IOException("EOF");
            // Integer scaling by three halves, e.g. 5 bytes read records 7.
            TrafficStats.getInstance().recordIn(bytesRead * 3 / 2);
            return bytesRead;
        } catch (IOException e) {
            throw new BrowserException(120, 1);
        }
    }

     public final int readFully(byte[] buf) {
        int bytesRead = 0;
        // A null or empty buffer reads nothing and returns 0.
        if (buf != null && 0 != buf.length) {
            try {
                do {
                    int n = input.read(buf, bytesRead, buf.length - bytesRead);
                    if (-1 == n) {
                        throw new IOException("EOF");
                    }

                    // If 0 bytes read, wait for more data
                    if (n == 0) {
                        // A zero-byte read polls available every 100 ms until data arrives, then
                        // the loop reads again.
                        waitForData();
                    }

                    bytesRead += n;
                } while (bytesRead < buf.length);

                // Traffic for the whole buffer is recorded once, only after it is completely
                // filled.
                int scaledTotal = bytesRead * 3 / 2;
                TrafficStats.getInstance().recordIn(scaledTotal);
            } catch (IOException e) {
                throw sneakyThrow(new BrowserException(120, 1));
            }
        }

        return bytesRead;
    }

    public final void writeBytes(byte[] data, int length) {
        try {
            output.write(data, 0, length);
        } catch (IOException e) {
            throw sneakyThrow(new BrowserException(120, 2));
        }

        // Reached only when the write did not throw, so failed writes are not counted.
        TrafficStats.getInstance().recordOut(length * 3 / 2);
    }

    public final void flush() {
        try {
            output.flush();
        } catch (IOException e) {
            throw sneakyThrow(new BrowserException(120, 2));
        }
    }

    public final int available() {
        try {
            return input.available();
        } catch (IOException e) {
            throw sneakyThrow(new BrowserException(120, 3));
        }
    }

    public final void close() {
        // Both stream closes share one try, so the connection close below still runs when either
        // fails; all errors are ignored.
        try {
            input.close();
            output.close();
        } catch (Exception e) {}

        try {
            connection.close();
        } catch (Exception e2) {}
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves unchanged; the declared
        // RuntimeException is never returned and only lets callers write throw.
        throw (T) thrown;
    }
}
