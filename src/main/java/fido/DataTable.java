/*
 * Reads a resource into a 7000-byte buffer and keeps it in entries, either as one array of
 * everything read or, split at separator bytes by splitEntries, as up to 81 pieces that getEntry
 * returns by index.
 */
package fido;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataTable {

    public byte[][] entries;

    public DataTable(String resourcePath, boolean wholeFile) {
        InputStream resourceAsStream;
        try {
            resourceAsStream = this.getClass().getResourceAsStream(resourcePath);
        } catch (RuntimeException e1) {
            resourceAsStream = null;
        }
        try {
            // Reading stops at end of stream or once the buffer is full, so a resource longer than
            // 7000 bytes is cut at that size.
            byte[] data = new byte[7000];
            DataInputStream stream = new DataInputStream(resourceAsStream);
            int length = 0;
            int read;
            do {
                read = stream.read(data, length, data.length - length);
                length += read;
            } while (read != -1 && length <= data.length - 1);
            stream.close();
            if (wholeFile) {
                // A final read of -1 was added to length and left it one short, so this restores
                // the count of bytes actually read.
                if (read == -1) {
                    ++length;
                }
                entries = new byte[1][length];
                for (int idx = 0; idx < length; ++idx) {
                    entries[0][idx] = data[idx];
                }
            } else {
                entries = new byte[0x51][];
                try {
                    splitEntries(data, length);
                } catch (RuntimeException e) {
                    System.out.println("error creando diccionario");
                }
            }
        } catch (IOException e) {
            System.out.println("error en obtenerdatos");
        }
    }

    public final byte[] getEntry(byte index) {
        return entries[index];
    }

    // Entries are separated by the byte 101; two separators in a row end the data
    private final void splitEntries(byte[] data, int length) {
        int entryIndex = 0;
        int start = 0;
        int pos = 0;
        do {
            if (data[pos] != 101) {
                ++pos;
                continue;
            }
            int len = pos - start;
            byte[] entry = new byte[len];
            for (int k = 0; k < len; ++k) {
                entry[k] = data[k + start];
            }
            entries[entryIndex] = entry;
            ++entryIndex;
            ++pos;
            start = pos;
            // A second separator right after the first pushes pos past length and ends the scan;
            // e.g. 1, 2, 101, 3, 101, 101 yields the entries {1, 2} and {3}.
            if (data[pos] == 101) {
                pos = data.length;
            }
        } while (pos < length);
    }
}
