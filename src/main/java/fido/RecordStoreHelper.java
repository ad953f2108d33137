/*
 * Persists settings in one RMS record store using fixed formats: booleans as one byte each (1 or
 * 0), raw bytes unchanged, and ints as three big-endian bytes. Every save or load opens the store
 * through the shared static handle, calls setRecord or getRecord on an existing record ID, and
 * closes it again, so records must first be created with addRecord. Constructing an instance
 * checks the record count and sets needsRebuild when records are missing.
 */
package fido;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Helper class for saving data in a RecordStore.
 */
class RecordStoreHelper {
    /**
     * Supplies the initial contents for addRecord; its 48 bytes bound how long a new record can
     * be.
     */
    private static final byte[] zeroBuffer = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Shared handle used by every method; null means closed, and openStore opens only when it is
     * null.
     */
    private static RecordStore store = null;
    /**
     * Set to true by checkCount when the store holds fewer records than expected; nothing here
     * resets it to false.
     */
    public static boolean needsRebuild = false;
    private static int[] recordLengths = null;

    public RecordStoreHelper(final int num) {
        try {
            checkCount(num);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store if needed, compares getNumRecords with num, then closes it. A store that
     * openStore has just created has zero records, so any positive num sets needsRebuild.
     */
    private static final void checkCount(final int num) throws RecordStoreException {
        try {
            if (store == null) {
                openStore();
            }
            if (store.getNumRecords() < num) {
                needsRebuild = true;
            }
            closeStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing true to openRecordStore creates the store if it is absent. Failures are only
     * printed, which leaves store null.
     */
    private static void openStore() {
        if (store == null) {
            try {
                store = RecordStore.openRecordStore("11363", true);
            } catch (RecordStoreFullException e) {
                e.printStackTrace();
            } catch (RecordStoreNotFoundException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    private static void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (javax.microedition.rms.RecordStoreException e) {
                e.printStackTrace();
            }
            // Cleared even if closing failed, so the next openStore call opens a fresh handle.
            store = null;
        }
    }

    /**
     * Appends a record of num bytes, or num*3 bytes when type is 2, matching the size saveInts
     * later writes; for example, type 2 with num 5 reserves 15 bytes. RMS hands out record IDs in
     * creation order, so records must be added in the order their IDs are later used.
     */
    public static void addRecord(final byte type,
                                 final byte num) {
        if (store == null) {
            openStore();
        }
        int stake = num;
        try {
            // type 2 records take three bytes per entry
            if (type == 2) {
                stake *= 3;
            }
            store.addRecord(zeroBuffer, 0, stake);
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        closeStore();
        store = null;
    }

    /**
     * Writes one byte per flag, 1 for true and 0 for false, and replaces the whole contents of the
     * existing record recordID.
     */
    public static void saveBooleans(byte recordID,
                                    final boolean[] bools) {
        // Put all boolean settings into an array of bytes.
        final int size = bools.length;
        final byte[] writeData = new byte[size];
        for (int i = 0; i < size; i++) {
            if (bools[i]) {
                writeData[i] = 1;
            } else {
                writeData[i] = 0;
            }
        }

        try {
            // If setRecord throws, closeStore is skipped and store stays non-null, so later calls
            // reuse that open handle.
            openStore();
            store.setRecord(recordID, writeData, 0, writeData.length);
            closeStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static void saveBytes(final byte recordID,
                                 final byte[] bytes) {
        final int size = bytes.length;
        try {
            openStore();
            store.setRecord(recordID, bytes, 0, size);
            closeStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }


    /**
     * Packs each int into three bytes starting at offset i*3, so the record is 3*ints.length bytes
     * long and keeps only the low 24 bits of each value.
     */
    public static void saveInts(final byte recordID,
                                final int[] ints) {
        // Put all ints into an array of bytes, three bytes each.
        final int size = ints.length;
        recordLengths = new int[size];
        final byte[] tmp = new byte[size * 3];
        byte[] byteArray;
        int byteArrayPos;
        for (int i = 0; i < size; i++) {
            byteArray = intToBytes(ints[i]);
            byteArrayPos = 0;
            for (int j = i * 3; j < (i + 1) * 3; j++) {
                if (byteArrayPos < byteArray.length) {
                    tmp[j] = byteArray[byteArrayPos];
                    byteArrayPos++;
                } else {
                    System.out.println();
                    recordLengths[i] = byteArray.length;
                    break;
                }
            }
        }

        try {
            openStore();
            store.setRecord(recordID, tmp, 0, tmp.length);
            closeStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the low 24 bits in big-endian order; for example, 70000 (0x011170) gives 0x01, 0x11,
     * 0x70, and any higher byte is dropped.
     */
    private static byte[] intToBytes(final int num) {
        final byte[] retBytes = new byte[3];

        retBytes[0] = (byte) ((num & 0x00ff0000) >> 16);
        retBytes[1] = (byte) ((num & 0x0000ff00) >> 8);
        retBytes[2] = (byte) ((num & 0x000000ff) >> 0);

        return retBytes;
    }

    /**
     * Maps each stored byte to true only when it is exactly 1. Slots past the record's length stay
     * false, and an RMS error returns the all-false array.
     */
    public static boolean[] loadBooleans(final int recordID,
                                         final int size) {
        final boolean[] booleans = new boolean[size];
        try {
            openStore();
            final byte[] readData = store.getRecord(recordID);
            for (int i = 0; i < readData.length; i++) {
                if (readData[i] == 1) {
                    booleans[i] = true;
                } else {
                    booleans[i] = false;
                }
            }
            closeStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return booleans;
    }

    /**
     * Returns the record's bytes exactly as stored, or null if reading fails.
     */
    public static byte[] loadBytes(final int recordID,
                                   final int size) {
        byte[] rval = null;
        try {
            openStore();
            rval = store.getRecord(recordID);
            closeStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * Reads size values at three bytes each, so the record must hold at least 3*size bytes; on an
     * RMS error the array keeps its zeros.
     */
    public static int[] loadInts(final int recordID,
                                 final int size) {
        // read back the int array, three bytes per value
        final int[] ints = new int[size];
        try {
            openStore();
            final byte[] readData = store.getRecord(recordID);
            int byteArrayPos = 0;
            int r, g, b;
            for (int i = 0; i < size; i++) {
                r = readData[byteArrayPos];
                g = readData[byteArrayPos + 1];
                b = readData[byteArrayPos + 2];
                // Java bytes are signed, so adding 256 restores the 0..255 value; a stored 0xF0
                // reads as -16 and becomes 240.
                if (r < 0) {
                    r = 256 + r;
                }
                if (g < 0) {
                    g = 256 + g;
                }
                if (b < 0) {
                    b = 256 + b;
                }
                // Results always fall in 0..16777215, so a saved negative int such as -1 comes
                // back as 16777215.
                ints[i] = (r << 16) | (g << 8) | (b << 0);
                byteArrayPos += 3;
            }
            closeStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return ints;
    }
}
