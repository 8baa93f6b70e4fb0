/*
 * Holds the metadata and bytes of a firmware transfer, plus checks that throw a plain Exception
 * carrying an error code. close zeroes the bytes and resets every field to null, zero or false.
 */
package app.nfc;

import java.util.Arrays;

import org.json.JSONObject;

public final class TransferState implements AutoCloseable {
    public String name;
    public String version;
    public String digest;
    public byte[] data;
    public int length;
    public boolean verified;
    public boolean complete;

    public static void require(String code, boolean condition) throws Exception {
        if (!condition) {
            throw new Exception(code);
        }
    }

    /**
     * Accepts only an Integer or a Long, so a string or a decimal value fails with
     * MIRROR_FIRMWARE_SIZE. The value must lie between min and 16777216 (16 MiB), inclusive.
     * Example: 2048 with min 1 returns 2048, while 20000000 fails. A missing key throws from
     * JSONObject.get.
     */
    public static int readInt(JSONObject jsonObject, String key, int min) throws Exception {
        long value;
        Object obj = jsonObject.get(key);
        if (obj instanceof Integer) {
            value = (Integer) obj;
        } else {
            require("MIRROR_FIRMWARE_SIZE", obj instanceof Long);
            value = (Long) obj;
        }
        require("MIRROR_FIRMWARE_SIZE", value >= min && value <= 16777216);
        return (int) value;
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        byte[] bytes = this.data;
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
        this.data = null;
        this.digest = null;
        this.version = null;
        this.name = null;
        this.length = 0;
        this.complete = false;
        this.verified = false;
    }
}
