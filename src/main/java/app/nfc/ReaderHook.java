/*
 * Idle reader callback: it keeps reader mode on while no scan runs, so a tap is swallowed instead
 * of reaching another app.
 */
package app.nfc;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

public final class ReaderHook implements NfcAdapter.ReaderCallback {
    public final int mode;

    public ReaderHook(int mode) {
        this.mode = mode;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
    }
}
