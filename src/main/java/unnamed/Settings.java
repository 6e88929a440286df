/*
 * Keeps settings in a static table from int key to a String or an Integer; load fills it from
 * record 1 of the "settings" store and save writes the whole table back there. The record holds a
 * count, then for each entry its key, a flag that is true for text, and either UTF text or an int.
 * Keys 72 and 136 start at 1 before any load, and stored values overwrite them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Program settings, each under an int key, kept in the RMS store "settings". A key that was never
 * set reads as its default: "" for text, 0 for numbers, false for flags; the contact list starts
 * with its groups shown (136).
 */
public final class Settings {
    /** Address of the DNS server that SrvLookup asks. */
    public static final int DNS_SERVER = 190;

    /**
     * Values are only String or Integer; a getter returns its default when the stored type
     * differs, e.g. getInt on a key set by setString gives 0.
     */
    private static Hashtable values = new Hashtable();

    private Settings() {
    }

    static {
        values.put(new Integer(72), new Integer(1));
        values.put(new Integer(136), new Integer(1));
    }

    public static String getString(int key) {
        Object value = values.get(new Integer(key));
        return value instanceof String ? (String) value : "";
    }

    public static int getInt(int key) {
        Object value = values.get(new Integer(key));
        return value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    public static boolean isEnabled(int key) {
        return 0 != getInt(key);
    }

    public static void setString(int key, String value) {
        // Null is stored as "", so getString never returns null.
        values.put(new Integer(key), StringUtils.normalize(value));
    }

    public static void setInt(int key, int value) {
        values.put(new Integer(key), new Integer(value));
    }

    public static void setEnabled(int key, boolean value) {
        setInt(key, value ? 1 : 0);
    }

    public static void load() {
        RecordStoreFile rs = new RecordStoreFile("settings");
        rs.open(false);
        try {
            // Any exception while reading ends the loop; entries read before it stay in the table.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.read(1)));
            for (int count = in.readInt(); count > 0; --count) {
                int key = in.readInt();
                if (in.readBoolean()) {
                    setString(key, in.readUTF());
                } else {
                    setInt(key, in.readInt());
                }
            }
        } catch (Exception e) {
            // No stored settings: the defaults stay.
        }
        // Runs after the catch as well, so the store is closed whether or not reading succeeded.
        rs.close();
    }

    public static void save() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            // The count comes first because load reads exactly this many entries.
            out.writeInt(values.size());
            for (Enumeration e = values.keys(); e.hasMoreElements();) {
                Integer key = (Integer) e.nextElement();
                Object value = values.get(key);
                out.writeInt(key.intValue());
                // The flag tells load whether readUTF or readInt follows for this key.
                out.writeBoolean(value instanceof String);
                if (value instanceof String) {
                    out.writeUTF((String) value);
                } else {
                    out.writeInt(((Integer) value).intValue());
                }
            }
            RecordStoreFile rs = new RecordStoreFile("settings");
            rs.open(true);
            rs.write(1, bout.toByteArray());
            rs.close();
        } catch (Exception e) {
            // A failure is only logged; the table in memory is unchanged and nothing is retried.
            Logger.error("settings: " + e);
        }
    }
}
