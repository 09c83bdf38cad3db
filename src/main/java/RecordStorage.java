/*
 * Saves and restores the player's progress as one 36-byte record in the record store named temp.
 * save packs fields of MenuCanvas.game into fixed byte offsets and replaces the whole store, so
 * only one record exists. load reads the first enumerated record back with the same offsets, so
 * the two methods must change together. Each method opens the store into the shared store field
 * and closes it through closeStore on success.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStorage {

    RecordStore store = null;

    RecordStorage() {
    }

    /**
     * Opens with create set to true, so the check also creates an empty store if none exists;
     * returns false when opening or enumerating fails.
     */
    public boolean hasSavedRecord() {
        boolean hasRecord = false;
        try {
            store = RecordStore.openRecordStore("temp", true);
            RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()) {
                hasRecord = true;
            } else {
                hasRecord = false;
            }
            closeStore();
        } catch (RecordStoreException rse) {
        }
        return hasRecord;
    }
    byte[] buffer;

    /**
     * Layout by offset: 0-1 vigor, 2-3 qi, 4 level, 5 skill points, 6-8 exp, 9-10 low silver, 11
     * item flags, 12 quest flags, 13-23 skill levels, 24-28 collect counts, 29-34 weapons.
     * Single-byte fields keep only their low 8 bits, and vigor and qi keep their low 16.
     */
    public void save() {
        // 36-byte record; the last byte holds the high byte of the silver count
        buffer = new byte[36];
        try {
            int pos = 0;
            buffer[pos++] = (byte) ((MenuCanvas.game.vigor >> 8) & 0xff);
            buffer[pos++] = (byte) (MenuCanvas.game.vigor & 0xff);

            buffer[pos++] = (byte) ((MenuCanvas.game.qi >> 8) & 0xff);
            buffer[pos++] = (byte) (MenuCanvas.game.qi & 0xff);

            buffer[pos++] = (byte) MenuCanvas.game.level;
            buffer[pos++] = (byte) MenuCanvas.game.skillPoints;

            buffer[pos++] = (byte) ((MenuCanvas.game.exp >> 16) & 0xff);
            buffer[pos++] = (byte) ((MenuCanvas.game.exp >> 8) & 0xff);
            buffer[pos++] = (byte) (MenuCanvas.game.exp & 0xff);

            buffer[pos++] = (byte) ((MenuCanvas.game.silver >> 8) & 0xff);
            buffer[pos++] = (byte) (MenuCanvas.game.silver & 0xff);

            // Item flags as bits: boat pass 8, tiger skin 4, collect quest 2, boat 1; holding only
            // the pass and the boat stores 9.
            buffer[pos++] = (byte) ((MenuCanvas.game.hasBoatPass ? 8 : 0) + (MenuCanvas.game.hasTigerSkin ? 4 : 0) +
                    (MenuCanvas.game.hasCollectQuest ? 2 : 0) + (MenuCanvas.game.hasBoat ? 1 : 0));

            // questDone[0] goes in bit 6, down to questDone[6] in bit 0, so quests 0 and 6 done
            // give 0x41.
            buffer[pos++] = (byte) (((MenuCanvas.game.questDone[0] ? 1 : 0) << 6 & 0xff) + ((MenuCanvas.game.questDone[1] ? 1 : 0) << 5 & 0xff) +
                    ((MenuCanvas.game.questDone[2] ? 1 : 0) << 4 & 0xff) + ((MenuCanvas.game.questDone[3] ? 1 : 0) << 3 & 0xff) +
                    ((MenuCanvas.game.questDone[4] ? 1 : 0) << 2 & 0xff) + ((MenuCanvas.game.questDone[5] ? 1 : 0) << 1 & 0xff) +
                    ((MenuCanvas.game.questDone[6] ? 1 : 0) & 0xff));
            for (int i = 0; i < 11; ++i) {
                buffer[pos++] = (byte) MenuCanvas.game.skillLevels[i];
            }
            for (int i = 0; i < 5; ++i) {
                buffer[pos++] = (byte) MenuCanvas.game.collectCounts[i];
            }
            for (int i = 0; i < 6; ++i) {
                buffer[pos++] = (byte) MenuCanvas.game.weapons[i];
            }

            buffer[pos++] = (byte) ((MenuCanvas.game.silver >> 16) & 0xff);

            // Deleting the whole store before adding keeps exactly one record, the one load reads
            // first.
            if (hasSavedRecord()) {
                deleteStore();
                store = RecordStore.openRecordStore("temp", true);
                store.addRecord(buffer, 0, buffer.length);
                closeStore();
            } else {
                store = RecordStore.openRecordStore("temp", true);
                store.addRecord(buffer, 0, buffer.length);
                closeStore();
            }
            buffer = null;
        } catch (NullPointerException e) {
        } catch (RecordStoreException rse) {
        }
    }

    public void load() {
        try {
            store = RecordStore.openRecordStore("temp", true);

            buffer = new byte[36];
            RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
            // An empty store throws here, before game is touched.
            int recordId = recordEnum.nextRecordId();
            buffer = store.getRecord(recordId);

            int pos = 0;
            // Bytes are masked because Java bytes are signed: 0xC8 reads back as -56, and without
            // & 0xff00 its shifted value would be negative.
            MenuCanvas.game.vigor = ((buffer[pos++] << 8) & 0xff00) + (buffer[pos++] & 0xff);

            MenuCanvas.game.qi = ((buffer[pos++] << 8) & 0xff00) + (buffer[pos++] & 0xff);

            MenuCanvas.game.level = buffer[pos++] & 0xff;
            MenuCanvas.game.skillPoints = buffer[pos++] & 0xff;

            // Example: exp 70000 is stored as 0x01, 0x11, 0x70, which reads back as 65536 + 4352 +
            // 112 = 70000.
            MenuCanvas.game.exp = ((buffer[pos++] << 16) & 0xff0000) + ((buffer[pos++] << 8) & 0xff00) + (buffer[pos++] & 0xff);
            // The high silver byte comes from fixed offset 35, while pos only advances over
            // offsets 9 and 10.
            MenuCanvas.game.silver = ((buffer[35] << 16) & 0xff0000) + ((buffer[pos++] << 8) & 0xff00) + (buffer[pos++] & 0xff);

            MenuCanvas.game.hasBoatPass = ((buffer[pos] >> 3) & 1) == 1;
            MenuCanvas.game.hasTigerSkin = ((buffer[pos] >> 2) & 1) == 1;
            MenuCanvas.game.hasCollectQuest = ((buffer[pos] >> 1) & 1) == 1;
            MenuCanvas.game.hasBoat = (buffer[pos++] & 1) == 1;

            for (int i = 0; i < 7; ++i) {
                // Shifting by 6 - i undoes the bit order used by save; pos stays on the quest byte
                // until after the loop.
                MenuCanvas.game.questDone[i] = ((buffer[pos] >> (6 - i)) & 1) == 1;
            }
            pos++;
            for (int i = 0; i < 11; ++i) {
                MenuCanvas.game.skillLevels[i] = buffer[pos++] & 0xff;
            }
            for (int i = 0; i < 5; ++i) {
                MenuCanvas.game.collectCounts[i] = buffer[pos++] & 0xff;
            }

            for (int i = 0; i < 6; ++i) {
                MenuCanvas.game.weapons[i] = buffer[pos++];
            }

            buffer = null;
            closeStore();
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * save calls this only after hasSavedRecord has closed its handle, because a record store that
     * is still open cannot be deleted.
     */
    public void deleteStore() {
        try {
            RecordStore.deleteRecordStore("temp");
        } catch (RecordStoreException e) {
            System.err.println(e.getMessage());
        }
    }

    public void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException rse) {
        }
    }
}
