/*
 * Two transfer modes, ORIGINAL and BIT, which send the firmware screens down different paths.
 */
package app.nfc;

public enum TransferMode {
    ORIGINAL,
    BIT
}
