/*
 * Counts data traffic in a singleton. Totals from earlier runs are kept in record 2 of the
 * "traffic" record store, and the current session's bytes are counted separately. load() reads the
 * saved totals and sets the start date. recordIn/recordOut add an overhead estimate and, after
 * more than 2048 bytes pile up, save saved+session totals and refresh the application. Cost
 * helpers round byte counts up to whole packets and price them per 1048576 bytes using Settings
 * values 70 and 72.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public final class TrafficStats {
    private static TrafficStats instance = new TrafficStats();
    private Date since;
    private int savedIn;
    private int savedOut;
    private int lastSaved;
    private int sessionIn;
    private int sessionOut;
    /**
     * Bytes recorded since the last save; volatile because it is updated from the recording
     * methods and reset when a save is triggered.
     */
    private volatile int pendingBytes = 0;

    private TrafficStats() {
    }

    public static TrafficStats getInstance() {
        return instance;
    }

    public final void load() {
        this.sessionIn = 0;
        this.sessionOut = 0;
        this.lastSaved = 0;
        this.since = new Date();
        RecordStoreFile rs = new RecordStoreFile("traffic");
        try {
            rs.open(false);
            // Record layout: int in, int out, long start time, a long that is ignored, int
            // lastSaved.
            byte[] ab = rs.read(2);
            ByteArrayInputStream bin = new ByteArrayInputStream(ab);
            DataInputStream di = new DataInputStream(bin);
            this.savedIn = di.readInt();
            this.savedOut = di.readInt();
            this.since.setTime(di.readLong());
            di.readLong();
            this.lastSaved = di.readInt();
        }
        catch (Exception e) {
            // A missing or unreadable record starts fresh counts from now.
            this.since.setTime(new Date().getTime());
            this.savedIn = 0;
            this.savedOut = 0;
            this.lastSaved = 0;
        }
        rs.close();
    }

    private synchronized void save() throws IOException {
        RecordStoreFile rs = new RecordStoreFile("traffic");
        rs.open(true);
        try {
            // The old record is removed before the new one is written.
            rs.delete(2);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            // savedIn itself is never changed, so each save writes the same base plus the growing
            // session count rather than adding it twice.
            dout.writeInt(this.savedIn + this.sessionIn);
            dout.writeInt(this.savedOut + this.sessionOut);
            dout.writeLong(this.since.getTime());
            // The second long is written as 0 and skipped by load().
            dout.writeLong(0L);
            calcCost(0, 0);
            dout.writeInt(this.lastSaved);
            rs.write(2, bout.toByteArray());
        } finally {
            rs.close();
        }
    }

    public final void saveQuietly() {
        try {
            this.save();
        }
        catch (Exception e) {
        }
    }

    public final int getTotalIn() {
        return this.savedIn + this.sessionIn;
    }

    public final int getTotalOut() {
        return this.savedOut + this.sessionOut;
    }

    public final int getSessionIn() {
        return this.sessionIn;
    }

    public final int getSessionOut() {
        return this.sessionOut;
    }

    public final String getStartDateText() {
        Calendar c = Calendar.getInstance();
        c.setTime(this.since);
        return StringUtils2.twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "." + StringUtils2.twoDigits(c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
    }

    /**
     * Divides by 100000 and keeps two truncated decimals, e.g. 1234567 gives "12.34" and 5 gives
     * "0.00", then adds suffix string 6 from Settings.
     */
    public static String formatBytes(int value) {
        String s = null;
        try {
            if (value != 0) {
                String intPart = Integer.toString(value / 100000);
                String fracPart = Integer.toString(value % 100000);
                while (fracPart.length() != 5) {
                    fracPart = "0" + fracPart;
                }
                s = intPart + "." + fracPart.substring(0, 2);
            } else {
                s = "0.00";
            }
        }
        catch (Exception exception) {
            s = "0.00";
        }
        return s + Settings.getString(6);
    }

    /**
     * Rounds up to whole packets (size from Settings int 72, at least 1) and prices them at
     * Settings int 70 times 100 per 1048576 bytes; with packet 1024 and setting 5, 1048576 bytes
     * cost 500.
     */
    public static int calcCostPackets(int bytes) {
        int cost = Settings.getInt(70) * 100;
        long packetSize = Math.max(Settings.getInt(72), 1);
        long packets = 0L;
        if (bytes != 0) {
            packets += ((long)(bytes + (int)packetSize - 1) / packetSize);
        }
        return (int)((packets * packetSize) * cost / 1048576L);
    }

    public static int calcCost(int bytesIn, int bytesOut) {
        int costPerMb = Settings.getInt(70) * 100;
        long packetSize = Math.max(Settings.getInt(72), 1);
        long packets = 0L;
        // Each direction is rounded separately, so 1 byte in and 1 byte out with 1024-byte packets
        // count as two packets.
        if (bytesIn != 0) {
            packets += ((long)(bytesIn + (int)packetSize - 1) / packetSize);
        }
        if (bytesOut != 0) {
            packets += (long)(bytesOut + (int)packetSize - 1) / packetSize;
        }
        return (int)((packets * packetSize) * costPerMb / 1048576L);
    }

    public final int getSessionTotal() {
        return this.sessionIn + this.sessionOut;
    }

    private void flushIfNeeded(int bytes) {
        this.pendingBytes += bytes;
        // Example: two recordIn(1000) calls each add 1065, and the second brings the total to
        // 2130, which triggers a save and a refresh.
        if (this.pendingBytes > 2048) {
            this.pendingBytes = 0;
            this.saveQuietly();
            Application.getInstance().refresh();
        }
    }

    public final void recordIn(int bytes) {
        // adds an estimated protocol overhead
        int adjusted = bytes + 24 * (bytes + 576 - 1) / 576;
        this.sessionIn += adjusted;
        this.flushIfNeeded(adjusted);
    }

    public final void recordOut(int bytes) {
        // adds an estimated protocol overhead
        int adjusted = bytes + 24 * (bytes + 576 - 1) / 576;
        this.sessionOut += adjusted;
        this.flushIfNeeded(adjusted);
    }
}
