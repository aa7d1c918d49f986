/*
 * Keeps save data in one RMS record store named at construction, opening and closing the store
 * around each call so no handle is held between calls. The constructor seeds an empty store with a
 * single 1-byte record. saveRecord writes only record 1, and deleteRecord overwrites every record
 * with 1 byte rather than removing it. hasValidRecord counts record 1 as saved data only when its
 * length is not 1, so the 1-byte placeholder marks an empty slot.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
    private String storeName;
    private int recordCount;

    public RecordStorage(String storeName, int count) {
        this.storeName = storeName;
        this.recordCount = 1;

        try {
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            RecordEnumeration record = store.enumerateRecords(null, null, false);
            // Records are added only when the store has none, so an existing save is left alone;
            // in a new store the first record gets ID 1.
            if (!record.hasNextElement()) {
                byte[] data = new byte[1];

                for (int i = 0; i < this.recordCount; i++) {
                    store.addRecord(data, 0, data.length);
                }
            }

            record.destroy();
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bytes of the record with the given ID, or null when it is absent, when the store
     * does not exist (it is opened without create) or when any error occurs.
     */
    public final byte[] loadRecord(int id) {
        byte[] data = null;

        try {
            RecordStore store = RecordStore.openRecordStore(this.storeName, false);
            RecordEnumeration record = store.enumerateRecords(null, null, false);

            while (record.hasNextElement()) {
                int idx = record.nextRecordId();
                if (idx == id) {
                    data = store.getRecord(idx);
                    break;
                }
            }

            record.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Only record 1 is written, and only when it exists; true comes back even if nothing was
     * written, and false only on a store exception.
     */
    public final boolean saveRecord(byte[] data, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(this.storeName, false);
            RecordEnumeration record = store.enumerateRecords(null, null, false);

            while (record.hasNextElement()) {
                int idx = record.nextRecordId();
                if (idx == 1) {
                    store.setRecord(1, data, 0, data.length);
                    break;
                }
            }

            record.destroy();
            store.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * After this every record is 1 byte long, which hasValidRecord reports as no save.
     */
    public final boolean deleteRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore(this.storeName, false);
            RecordEnumeration record = store.enumerateRecords(null, null, false);
            byte[] data = new byte[1];

            while (record.hasNextElement()) {
                int idx = record.nextRecordId();
                store.setRecord(idx, data, 0, data.length);
            }

            record.destroy();
            store.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final boolean hasValidRecord(int id) {
        try {
            // Opened with create true, so a missing store is created empty and the answer is
            // false.
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            RecordEnumeration record = store.enumerateRecords(null, null, false);

            while (record.hasNextElement()) {
                int idx = record.nextRecordId();
                if (idx != 1) {
                    continue;
                }

                byte[] data = store.getRecord(1);
                if (data == null) {
                    // A record holding no data comes back as null and is skipped.
                    continue;
                }
                record.destroy();
                store.closeRecordStore();
                // The store is closed before returning; a 1-byte record, as left by the
                // constructor or deleteRecord, counts as no save.
                return data.length != 1;
            }

            record.destroy();
            store.closeRecordStore();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
