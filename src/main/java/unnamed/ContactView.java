/*
 * Keeps one shared instance per account screen name and contact id in a static table, so all
 * callers of of see the same records. The constructor loads the history from the record store, and
 * add and clear rewrite the whole stored record each time. The stored layout is the key as UTF and
 * the record count as an int. Each record then follows as a long timestamp, a UTF name, a UTF body
 * and short flags.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The stored history of one contact: its message records, kept in the RMS store "history".
 */
public final class ContactView {
    private static Hashtable views = new Hashtable();

    public final String key;
    public Vector records = new Vector();

    private ContactView(String key) {
        this.key = key;
        load();
    }

    public static synchronized ContactView of(Contact contact) {
        String key = contact.getOwner().screenName + "/" + contact.getId();
        ContactView view = (ContactView) views.get(key);
        if (null == view) {
            view = new ContactView(key);
            views.put(key, view);
        }
        return view;
    }

    public final synchronized void add(MessageRecord record) {
        this.records.addElement(record);
        save();
    }

    public final synchronized void clear() {
        this.records.removeAllElements();
        save();
    }

    /**
     * The key's hash is masked to 10 bits and 1 is added, giving ids 1..1024. For example, low
     * hash bits of 0x3FF give 1024. Different keys can map to the same id, which is why load
     * compares the stored key.
     */
    private int recordId() {
        return 1 + (this.key.hashCode() & 0x3FF);
    }

    private void load() {
        RecordStoreFile rs = new RecordStoreFile("history");
        rs.open(false);
        byte[] data = rs.read(recordId());
        rs.close();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // When the record belongs to another key, the history starts empty, and the next save
            // replaces that record with this key's history.
            if (!this.key.equals(in.readUTF())) {
                return;
            }
            for (int count = in.readInt(); count > 0; --count) {
                this.records.addElement(new MessageRecord(in.readLong(), in.readUTF(), in.readUTF(), in.readShort()));
            }
        } catch (Exception e) {
            // No history yet.
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeUTF(this.key);
            out.writeInt(this.records.size());
            // The write order must match what load reads: timestamp, name, body, then flags.
            for (int i = 0; i < this.records.size(); ++i) {
                MessageRecord r = (MessageRecord) this.records.elementAt(i);
                out.writeLong(r.timestamp);
                out.writeUTF(r.name);
                out.writeUTF(r.body);
                out.writeShort(r.flags);
            }
            RecordStoreFile rs = new RecordStoreFile("history");
            rs.open(true);
            rs.write(recordId(), bout.toByteArray());
            rs.close();
        } catch (Exception e) {
            Logger.error("history: " + e);
        }
    }
}
