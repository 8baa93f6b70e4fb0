/*
 * One NDEF record as CardLayout.parseType4 splits it: the header byte, its TNF (count), the type
 * length (totalLen), the ID length (chunksRemaining), where the type starts (lengthStart) and
 * where and how long the payload is.
 */
package app.nfc;

public final class NdefMessageEntry {
    public int header;
    public int count;
    public int totalLen;
    public int chunksRemaining;
    public int lengthStart;
    public int payloadStart;
    public int payloadLen;
}
