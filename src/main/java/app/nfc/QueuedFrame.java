/*
 * One length-prefixed frame waiting in BleMirrorServer's send queue: its bytes, the callback to run
 * once the last piece is confirmed, and how many bytes have been indicated so far.
 */
package app.nfc;

public final class QueuedFrame {
    public byte[] data;
    public TaskCallback callback;
    public int sent;
}
