/*
 * One NDEF record as NdefTag.parseRecords splits it: its ID length, type bytes, TNF and payload
 * bytes, with no behaviour.
 */
package app.nfc;

public final class CardBlob {
    public int idLength;
    public byte[] type;
    public int tnf;
    public byte[] payload;
}
