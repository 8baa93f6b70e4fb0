/*
 * Maps a CardLayout kind to the category NfcTagWriter checks: 2 cryptogram, 3 damaged, 4 other
 * content, 5 invalid; empty cards (kinds 1 and 2) give 0 and 1, which pass.
 */
package app.nfc;

public final class StateCategory {
    public static int of(int kind) {
        return kind - 1;
    }
}
