package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * One RMS record store, its records addressed by fixed record ids.
 */
public final class RecordStoreFile {
    private String name;
    private RecordStore store;

    public RecordStoreFile(String name) {
        this.name = name;
    }

    public final void open(boolean create) {
        try {
            this.store = RecordStore.openRecordStore(this.name, create);
        } catch (Exception e) {
            this.store = null;
        }
    }

    /** Returns the record, or null when the store or the record is missing. */
    public final byte[] read(int id) {
        try {
            return this.store.getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the record, adding empty records first so that the id exists. */
    public final void write(int id, byte[] data) {
        try {
            while (this.store.getNextRecordID() <= id) {
                this.store.addRecord(new byte[0], 0, 0);
            }
            this.store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            Logger.error("rms " + this.name + ": " + e);
        }
    }

    /** Empties the record; the id stays valid for the next write. */
    public final void delete(int id) {
        try {
            this.store.setRecord(id, new byte[0], 0, 0);
        } catch (Exception e) {
        }
    }

    public final void close() {
        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
        }
        this.store = null;
    }
}
