/*
 * Tracks bytes sent in one transfer against a size clamped at zero, so -5 becomes 0, and logs the
 * start.
 */
package app.nfc;

public final class TransferProgress {
    public final int size;
    public int transferred;
    public int lastTenths = -1;
    public String lastStatus = "";

    public TransferProgress(int size) {
        this.size = Math.max(0, size);
        DebugLog.log("bit-transfer-start bytes=" + this.size);
    }
}
