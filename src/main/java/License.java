/*
 * Keeps three yes/no flags as one-byte text records, "1" or "0", in the record store "License":
 * registration, trial use and sound. Each public method opens the store through open, reads or
 * writes one record by its fixed id and closes it again, so no store handle is held between calls.
 * open fills an empty store first, so records 1 to 3 exist before any getRecord or setRecord.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// ============================================================
// License - 购买验证、试玩与声音设置, 保存在记录存储 "License"
// record 1: 已验证, record 2: 已试玩, record 3: 声音打开
// ============================================================
final class License {
    private static final int REGISTERED = 1;
    private static final int TRIAL_USED = 2;
    private static final int SOUND = 3;

    public static boolean isRegistered() { return read(REGISTERED); }

    public static boolean isTrialUsed() { return read(TRIAL_USED); }

    public static void setTrialUsed() { write(TRIAL_USED, true); }

    /** Only MahjonggDrop.verify calls this, for a code the licence server accepted. */
    static void setRegistered() { write(REGISTERED, true); }

    public static void setSound(boolean on) { write(SOUND, on); }

    public static boolean loadSoundSetting() { return read(SOUND); }

    private static RecordStore open() throws RecordStoreException {
        RecordStore recordStore = RecordStore.openRecordStore("License", true);
        // A new store numbers its records from 1, so these become REGISTERED, TRIAL_USED and
        // SOUND: not registered, trial unused, sound on.
        if (recordStore.getNumRecords() <= 0) {
            recordStore.addRecord(Util.toBytes("0"), 0, 1);
            recordStore.addRecord(Util.toBytes("0"), 0, 1);
            recordStore.addRecord(Util.toBytes("1"), 0, 1);
        }
        return recordStore;
    }

    private static boolean read(int record) {
        try {
            RecordStore recordStore = open();
            byte[] data = recordStore.getRecord(record);
            recordStore.closeRecordStore();
            // Any text but "1" reads as off, and a store that cannot be opened or read also gives
            // false, which means unregistered and silent.
            return Util.toText(data, 0, data.length).equals("1");
        } catch (RecordStoreException e) {
            return false;
        }
    }

    private static void write(int record, boolean on) {
        try {
            RecordStore recordStore = open();
            recordStore.setRecord(record, Util.toBytes(on ? "1" : "0"), 0, 1);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
