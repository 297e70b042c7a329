/*
 * Persists game progress as one fixed-size byte record, record 1, in the record store "CMMDC".
 * loadState must run first: when the store is empty it creates the record from the current
 * in-memory values, and otherwise it copies the record back into GameEngine's static fields.
 * saveState serializes the same fields through writeState and overwrites record 1. Both methods
 * open and close the store on each call, so the static store handle is meaningful only during a
 * call.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData
{

    private static RecordStore store;
    /**
     * Computed once when the class loads, from the lengths of GameEngine's arrays.
     */
    private static int recordSize;

    static {
        // 7 name bytes, the per-level arrays, then current level and high score flag
        SaveData.recordSize = 7 + GameEngine.levelUnlocked.length + GameEngine.levelStars.length + GameEngine.levelScores.length + GameEngine.levelBonus.length + GameEngine.levelFlags.length * 7 + GameEngine.levelDone.length * 7 + GameEngine.levelAttempts.length + GameEngine.levelSlot.length + GameEngine.levelRetries.length + GameEngine.levelPenalty.length + GameEngine.levelStreak.length + GameEngine.levelStatus.length + GameEngine.levelCount.length + 1 + 1;
    }

    /**
     * Reads the record field by field in the order writeState writes it, advancing the offset
     * cursor one byte per value over a fixed 20 levels.
     */
    static void loadState()
    {
        try {
            SaveData.store = RecordStore.openRecordStore("CMMDC", true);
            // On first run, a record built from the current defaults is stored, so saveState later
            // has a record 1 to overwrite.
            if (SaveData.store.getNumRecords() < 1) {
                final byte[] buffer = new byte[SaveData.recordSize];
                writeState(buffer);
                SaveData.store.addRecord(buffer, 0, SaveData.recordSize);
            }
            else {
                // If reading fails partway, fields read before the failing byte keep their loaded
                // values and the rest keep their prior ones.
                try {
                    final byte[] b = SaveData.store.getRecord(1);
                    int offset = 0;
                    // The stored name is always 7 bytes, including any space padding added by
                    // writeState.
                    GameEngine.playerName = new byte[7];
                    for (int i = 0; i < 7; ++i) {
                        GameEngine.playerName[i] = b[offset++];
                    }
                    for (int j = 0; j < 20; ++j) {
                        // Booleans are stored as 1 or 0, and any other byte reads as false.
                        GameEngine.levelUnlocked[j] = (b[offset++] == 1);
                        GameEngine.levelStars[j] = b[offset++];
                        GameEngine.levelScores[j] = b[offset++];
                        GameEngine.levelBonus[j] = b[offset++];
                        for (int k = 0; k < 7; ++k) {
                            GameEngine.levelFlags[j][k] = (b[offset++] == 1);
                        }
                        for (int i2 = 0; i2 < 4; ++i2) {
                            GameEngine.levelDone[j][i2] = (b[offset++] == 1);
                        }
                        GameEngine.levelAttempts[j] = b[offset++];
                        GameEngine.levelSlot[j] = b[offset++];
                        GameEngine.levelRetries[j] = b[offset++];
                        GameEngine.levelPenalty[j] = b[offset++];
                        GameEngine.levelStreak[j] = b[offset++];
                        GameEngine.levelStatus[j] = b[offset++];
                        GameEngine.levelCount[j] = b[offset++];
                    }
                    // The current level and the high score flag follow the 20 level blocks, and
                    // the flag is the last byte.
                    GameEngine.currentLevel = b[offset++];
                    GameEngine.firstHighScore = (b[offset] == 1);
                }
                catch (Exception ignored) {}
            }
            SaveData.store.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any exception from this close is ignored, for example when opening the store was
            // what failed.
            try { SaveData.store.closeRecordStore(); } catch (Exception ignored) {}
        }
    }
    
    static void saveState() {
        try {
            SaveData.store = RecordStore.openRecordStore("CMMDC", true);
            final byte[] buffer = new byte[SaveData.recordSize];
            writeState(buffer);
            // This needs the record created by loadState; if record 1 does not exist yet, the call
            // throws into the catch, which closes the store.
            SaveData.store.setRecord(1, buffer, 0, SaveData.recordSize);
            SaveData.store.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
            try { SaveData.store.closeRecordStore(); } catch (Exception ignored) {}
        }
    }
    
    /**
     * Fills buffer in the exact layout loadState expects. Values that are cast are narrowed to
     * their low 8 bits, so a score of 300 is stored as 44.
     */
    private static void writeState(final byte[] buffer) {
        int offset = 0;
        if (GameEngine.playerName != null) {
            for (int i = 0; i < GameEngine.playerName.length; ++i) {
                buffer[offset++] = GameEngine.playerName[i];
            }
        }
        // Pads the name to 7 bytes with spaces. A 4-byte name gets spaces at offsets 4 to 6, and
        // with no name all 7 bytes are spaces.
        for (int j = offset; j < 7; ++j) {
            buffer[offset++] = " ".getBytes()[0];
        }
        for (int j = 0; j < 20; ++j) {
            buffer[offset++] = (byte)(GameEngine.levelUnlocked[j] ? 1 : 0);
            buffer[offset++] = (byte)GameEngine.levelStars[j];
            buffer[offset++] = (byte)GameEngine.levelScores[j];
            buffer[offset++] = GameEngine.levelBonus[j];
            for (int k = 0; k < 7; ++k) {
                buffer[offset++] = (byte)(GameEngine.levelFlags[j][k] ? 1 : 0);
            }
            for (int i2 = 0; i2 < 4; ++i2) {
                buffer[offset++] = (byte)(GameEngine.levelDone[j][i2] ? 1 : 0);
            }
            buffer[offset++] = GameEngine.levelAttempts[j];
            buffer[offset++] = GameEngine.levelSlot[j];
            buffer[offset++] = GameEngine.levelRetries[j];
            buffer[offset++] = GameEngine.levelPenalty[j];
            buffer[offset++] = GameEngine.levelStreak[j];
            buffer[offset++] = GameEngine.levelStatus[j];
            buffer[offset++] = GameEngine.levelCount[j];
        }
        buffer[offset++] = (byte)GameEngine.currentLevel;
        buffer[offset] = (byte)(GameEngine.firstHighScore ? 1 : 0);
    }
    
}
