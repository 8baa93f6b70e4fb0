/*
 * Gates NFC reader mode on a foreground flag. Enabling is allowed only while foreground; going
 * foreground re-enables reader mode with the stored callback, and going background disables it on
 * whichever activity the host targets.
 */
package app.nfc;

import android.nfc.NfcAdapter;

import io.lanlenix.mirror.CardPreparationActivity;
import io.lanlenix.mirror.MainActivity;

public final class ReaderModeController {
    public final NfcAdapter.ReaderCallback callback;
    public final CancellationCheck host;
    /**
     * Starts false, so enableReader throws until setForeground(true) has been called.
     */
    public boolean foreground;

    public ReaderModeController(CancellationCheck cancellationCheck, NfcAdapter.ReaderCallback readerCallback) {
        this.host = cancellationCheck;
        this.callback = readerCallback;
    }

    /**
     * Fails loudly instead of ignoring the call, so a caller cannot believe reader mode is active
     * while in the background.
     */
    public final void enableReader(NfcAdapter.ReaderCallback readerCallback, boolean ndefCheck) {
        if (!this.foreground) {
            throw new IllegalStateException("NFC_NOT_FOREGROUND");
        }
        this.host.enableReaderMode(readerCallback, ndefCheck);
    }

    public final void setForeground(boolean foreground) {
        // Set before resumeReader runs, because resumeReader checks this flag.
        this.foreground = foreground;
        if (foreground) {
            resumeReader();
            return;
        }
        try {
            CancellationCheck cancellationCheck = this.host;
            // Action 5 means the target is a CardPreparationActivity, and any other action means a
            // MainActivity; the cast must match the target.
            switch (cancellationCheck.action) {
                case 5:
                    CardPreparationActivity preparationActivity = (CardPreparationActivity) cancellationCheck.target;
                    NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(preparationActivity);
                    // getDefaultAdapter returns null on devices without NFC, leaving nothing to
                    // disable.
                    if (defaultAdapter != null) {
                        defaultAdapter.disableReaderMode(preparationActivity);
                        return;
                    }
                    return;
                default:
                    MainActivity mainActivity = (MainActivity) cancellationCheck.target;
                    NfcAdapter defaultAdapter2 = NfcAdapter.getDefaultAdapter(mainActivity);
                    if (defaultAdapter2 != null) {
                        defaultAdapter2.disableReaderMode(mainActivity);
                        return;
                    }
                    return;
            }
        } catch (RuntimeException ignored) {
        }
    }

    public final void resumeReader() {
        if (this.foreground) {
            try {
                // Failures are swallowed here too, so a failed enable silently leaves reader mode
                // off.
                this.host.enableReaderMode(this.callback, false);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
