package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Growing byte buffer with big-endian and little-endian writers, and static helpers to read such
 * data back, split and sort, and to read and format times.
 */
public final class StringUtils2 {
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public final void writeByte(int value) {
        this.buffer.write(value);
    }

    public final void write(byte[] data) {
        this.buffer.write(data, 0, data.length);
    }

    public final void writeShort(int value) {
        writeByte(value >> 8);
        writeByte(value);
    }

    public final void writeInt(long value) {
        writeShort((int) (value >> 16));
        writeShort((int) value);
    }

    public final void writeShortLE(int value) {
        writeByte(value);
        writeByte(value >> 8);
    }

    public final void writeIntLE(long value) {
        writeShortLE((int) value);
        writeShortLE((int) (value >> 16));
    }

    /** A 2-byte length and the UTF-8 bytes. */
    public final void writeString(String s) {
        byte[] data = StringUtils.toBytes(s);
        writeShort(data.length);
        write(data);
    }

    public final void writeTlv(int tag, byte[] value) {
        writeShort(tag);
        writeShort(value.length);
        write(value);
    }

    public final void writeShortTlv(int tag, int value) {
        writeShort(tag);
        writeShort(2);
        writeShort(value);
    }

    /** Little-endian tag and length, then the text as a zero-terminated string with its length. */
    public final void writeStringTlvLE(int tag, String s) {
        byte[] data = StringUtils.toBytes(s);
        writeShortLE(tag);
        writeShortLE(data.length + 3);
        writeShortLE(data.length + 1);
        write(data);
        writeByte(0);
    }

    public final void writeEmail(String email) {
        writeStringTlvLE(0x015e, email);
    }

    /** Search field: tag as written, a length byte, then the zero-terminated UTF-8 text. */
    public final void writeField(int tag, String s) {
        byte[] data = StringUtils.toBytes(s);
        writeShort(tag);
        writeByte(data.length + 1);
        write(data);
        writeByte(0);
    }

    /** Search number of four bytes, little-endian. */
    public final void writeNumber(long value) {
        writeIntLE(value);
    }

    /** Search number of one byte. */
    public final void writeNumber(int value) {
        writeByte(value);
    }

    /** Two bytes, big-endian when the flag is set, else little-endian. */
    public final void writeFlagged(int value, boolean bigEndian) {
        if (bigEndian) {
            writeShort(value);
        } else {
            writeShortLE(value);
        }
    }

    public final byte[] toByteArray() {
        return this.buffer.toByteArray();
    }

    public static int readByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int readUnsigned(byte[] data, int offset, boolean bigEndian) {
        int a = data[offset] & 0xFF;
        int b = data[offset + 1] & 0xFF;
        return bigEndian ? a << 8 | b : b << 8 | a;
    }

    public static int readShort(byte[] data, int offset) {
        return readUnsigned(data, offset, true);
    }

    public static long readInt(byte[] data, int offset, boolean bigEndian) {
        long high = readUnsigned(data, offset + (bigEndian ? 0 : 2), bigEndian);
        long low = readUnsigned(data, offset + (bigEndian ? 2 : 0), bigEndian);
        return high << 16 | low;
    }

    public static long readInt(byte[] data, int offset) {
        return readInt(data, offset, true);
    }

    /** Value of the TLV at the offset, or null when it runs past the end. */
    public static byte[] readTlvValue(byte[] data, int offset) {
        if (offset + 4 > data.length) {
            return null;
        }
        int length = readShort(data, offset + 2);
        if (offset + 4 + length > data.length) {
            return null;
        }
        byte[] value = new byte[length];
        System.arraycopy(data, offset + 4, value, 0, length);
        return value;
    }

    public static void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static void putInt(byte[] data, int offset, long value) {
        putShort(data, offset, (int) (value >> 16));
        putShort(data, offset + 2, (int) value);
    }

    public static DataInputStream toStream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Reads a little-endian 16-bit value. */
    public static int readVarint(DataInputStream in) throws IOException {
        int low = in.readUnsignedByte();
        return in.readUnsignedByte() << 8 | low;
    }

    public static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Every part is kept, empty ones too; null gives no parts. */
    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        if (null != s) {
            int start = 0;
            for (int i = s.indexOf(separator); -1 != i; i = s.indexOf(separator, start)) {
                parts.addElement(s.substring(start, i));
                start = i + 1;
            }
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Sorts rows by their sort key, then by title ignoring case. */
    public static void sort(Vector rows) {
        for (int i = 1; i < rows.size(); ++i) {
            ViewHandler row = (ViewHandler) rows.elementAt(i);
            int j = i - 1;
            while (j >= 0 && compare((ViewHandler) rows.elementAt(j), row) > 0) {
                rows.setElementAt(rows.elementAt(j), j + 1);
                --j;
            }
            rows.setElementAt(row, j + 1);
        }
    }

    private static int compare(ViewHandler a, ViewHandler b) {
        if (a.getCount() != b.getCount()) {
            return a.getCount() - b.getCount();
        }
        return StringUtils.normalize(a.getTitle()).toLowerCase()
                .compareTo(StringUtils.normalize(b.getTitle()).toLowerCase());
    }

    /** Current time in milliseconds, in GMT or in local time. */
    public static long getTime(boolean gmt) {
        long now = System.currentTimeMillis();
        return gmt ? now : convertTime(now);
    }

    /** GMT milliseconds to local time. */
    public static long convertTime(long gmtTime) {
        return gmtTime + TimeZone.getDefault().getRawOffset();
    }

    public static String twoDigits(int value) {
        return (value < 10 ? "0" : "") + value;
    }

    /** "hh:mm" when short, else "dd.mm.yyyy hh:mm"; the time is read as it is, without zone. */
    public static String formatTime(long time, boolean timeOnly) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(time));
        String hm = twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
        if (timeOnly) {
            return hm;
        }
        return twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(c.get(Calendar.MONTH) + 1) + "."
                + c.get(Calendar.YEAR) + " " + hm;
    }

    /** "d hh:mm" of a span in milliseconds. */
    public static String formatDuration(long span) {
        long minutes = span / 60000;
        return (minutes / 1440) + " " + twoDigits((int) (minutes / 60 % 24)) + ":" + twoDigits((int) (minutes % 60));
    }

    /** True for text that has something to show on its own screen. */
    public static boolean isShowable(String text) {
        return !StringUtils.isBlank(text);
    }
}
