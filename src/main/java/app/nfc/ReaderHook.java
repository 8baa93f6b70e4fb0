/*
 * Idle reader callback: it keeps reader mode on while no scan runs, so a tap is swallowed instead
 * of reaching another app. The int names its owner (0 card preparation, 1 the mirror writer); both
 * swallow taps alike.
 */
package app.nfc;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

public final class ReaderHook implements NfcAdapter.ReaderCallback {
    public ReaderHook(int mode) {
    }

    @Override
    public void onTagDiscovered(Tag tag) {
    }
}
