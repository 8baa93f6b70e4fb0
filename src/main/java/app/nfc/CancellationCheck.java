/*
 * Small int-coded holder shared by the NFC and firmware paths. Actions 5 and 6 hold the activity
 * (CardPreparationActivity or MainActivity) whose reader mode is switched. Action 7 is the single
 * transfer slot: value holds the token of the one active read, and isCurrent compares against it.
 * Built from a session and a status it is one history event. Action 4 holds a FirmwareLoader and
 * throws CANCELLED once that loader is cancelled.
 */
package app.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;

import java.io.InterruptedIOException;

public final class CancellationCheck {
    public final int action;
    public final Object target;
    /**
     * The token of the active transfer (action 7), or the status of a history event.
     */
    public volatile Object value;

    public CancellationCheck(Object target, int action) {
        this.target = target;
        this.action = action;
    }

    public CancellationCheck(int action) {
        this(null, action);
    }

    public CancellationCheck(NfcSession session, String status) {
        this(session, 0);
        this.value = status;
    }

    public boolean isCurrent(ParsedHeader token) {
        return token != null && value == token;
    }

    /**
     * Skipping the platform NDEF check keeps raw commands free; the read path asks for it so
     * Android's cached NDEF message is there.
     */
    public void enableReaderMode(NfcAdapter.ReaderCallback callback, boolean ndefCheck) {
        Activity activity = (Activity) target;
        NfcAdapter.getDefaultAdapter(activity).enableReaderMode(activity, callback,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                        | (ndefCheck ? 0 : NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK), null);
    }

    public void check() throws InterruptedIOException {
        if (((FirmwareLoader) target).cancelled.get()) throw new InterruptedIOException("CANCELLED");
    }

    public void checkCancelled() throws InterruptedIOException {
        check();
    }

    public void throwIfCancelled() throws InterruptedIOException {
        check();
    }
}
