/*
 * Sends 100 bytes through the program's socket class to a local echo thread and back, then checks
 * how TrafficStats counts the session, carries it into the totals across save and load, and
 * formats sizes and costs from settings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TrafficStatsTest {

    @Test
    public void socketBytesAreCountedSavedAndFormatted() throws Exception {
        Emulator.start();
        // Port 0 takes any free port; the thread echoes the bytes of one read and then closes the
        // socket.
        final ServerSocket server = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] b = new byte[100];
                    int n = in.read(b);
                    out.write(b, 0, n);
                    out.flush();
                    s.close();
                } catch (Exception e) {
                }
            }
        }.start();
        TrafficStats stats = TrafficStats.getInstance();
        stats.load();
        SocketConnection c = new SocketConnection();
        c.open("socket://localhost:" + server.getLocalPort());
        c.writeBytes(new byte[100], 100);
        c.flush();
        c.readFully(new byte[100]);
        c.close();
        // 100 bytes count as 150, plus 24 * (150 + 575) / 576 bytes of overhead.
        assertEquals(180, stats.getSessionOut());
        assertEquals(180, stats.getSessionIn());
        stats.saveQuietly();
        stats.load();
        // Loading again starts a new session at 0, while the saved 180 bytes stay in both totals.
        assertEquals(0, stats.getSessionIn());
        assertEquals(180, stats.getTotalIn());
        assertEquals(180, stats.getTotalOut());
        assertTrue(stats.getStartDateText().matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        Settings.setString(6, " MB");
        assertEquals("12.34 MB", TrafficStats.formatBytes(1234567));
        assertEquals("0.00 MB", TrafficStats.formatBytes(0));
        Settings.setInt(70, 2);
        Settings.setInt(72, 1024);
        // Two started packets of 1024 bytes at 200 per MiB.
        assertEquals(0, TrafficStats.calcCost(1500, 0));
        // 1048576 bytes are a full MiB and cost the whole 200; 1500 bytes are two started packets,
        // 2048 bytes, and 2048 * 200 / 1048576 rounds down to 0.
        assertEquals(200, TrafficStats.calcCost(1048576, 0));
        // 1048000 bytes need 1024 started packets of 1024 bytes, exactly one MiB, hence the same
        // 200.
        assertEquals(200, TrafficStats.calcCostPackets(1048000));
    }
}
