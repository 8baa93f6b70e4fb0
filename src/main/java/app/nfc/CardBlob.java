/*
 * Mutable holder of a count, an index and two byte arrays, with no behaviour.
 */
package app.nfc;

public final class CardBlob {
    public int count;
    public byte[] buffer;
    public int index;
    public byte[] mask;
}
