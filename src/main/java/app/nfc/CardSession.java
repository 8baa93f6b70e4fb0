/*
 * One read of a card: its profile ("type2" or "type4"), the NDEF message found (empty for a raw
 * read), the raw image (the Type 2 data area from page 4, or the whole Type 4 NDEF file with its
 * length), the largest message that fits, and where a Type 2 NDEF TLV starts. wipe, release and
 * close all zero both byte arrays.
 */
package app.nfc;

import java.util.Arrays;

public final class CardSession implements AutoCloseable {
    public final String type;
    public final byte[] data;
    public final byte[] raw;
    public final int free;
    public final int ndefStart;

    public CardSession(String type, byte[] data, byte[] raw, int free, int ndefStart) {
        this.type = type;
        this.data = data;
        this.raw = raw;
        this.free = free;
        this.ndefStart = ndefStart;
    }

    public void wipe() {
        Arrays.fill(data, (byte) 0);
        Arrays.fill(raw, (byte) 0);
    }

    public void release() {
        wipe();
    }

    @Override
    public void close() {
        wipe();
    }
}
