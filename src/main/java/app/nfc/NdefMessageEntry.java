/*
 * One NDEF record as CardLayout.parseType4 splits it: the header byte, its TNF, the type length,
 * the ID length, where the type starts and where and how long the payload is.
 */
package app.nfc;

public final class NdefMessageEntry {
    public int header;
    public int tnf;
    public int typeLength;
    public int idLength;
    public int typeStart;
    public int payloadStart;
    public int payloadLen;
}
