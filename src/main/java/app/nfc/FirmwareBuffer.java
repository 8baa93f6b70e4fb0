/*
 * Holds firmware bytes with a name and label until closed; every method synchronizes on the
 * instance. close zeroes the array and drops it. After that, size reports 0 and getData throws
 * IllegalStateException with MIRROR_FIRMWARE_SIZE. Calling close a second time has no further
 * effect.
 */
package app.nfc;

import java.util.Arrays;

public final class FirmwareBuffer implements AutoCloseable {
    public final String name;
    public final String label;
    public byte[] data;

    public FirmwareBuffer(String name, String label, byte[] data) {
        this.name = name;
        this.label = label;
        this.data = data;
    }

    public final synchronized byte[] getData() {
        if (data == null) {
            throw new IllegalStateException("MIRROR_FIRMWARE_SIZE");
        }
        return data;
    }

    public final synchronized int size() {
        return data == null ? 0 : data.length;
    }

    @Override // java.lang.AutoCloseable
    public final synchronized void close() {
        byte[] bytes = this.data;
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
        this.data = null;
    }
}
