/*
 * Applies an NFC outcome to a CardPreparationActivity only if the NfcTagHolder still belongs to
 * the active session, so results from a replaced session are dropped. Mode 0 is a timeout: it
 * cancels the session and shows screen 9 with the failure key and NFC_TIMEOUT. Other modes show
 * screen 3, "reading", when the holder has no consent, and screen 6, "writing", when it has one.
 */
package app.nfc;

import io.lanlenix.mirror.CardPreparationActivity;

public final class NfcResultTask
implements Runnable {
    public final int mode;
    public final CardPreparationActivity activity;
    public final NfcTagHolder holder;

    public NfcResultTask(CardPreparationActivity cardPreparationActivity, NfcTagHolder nfcTagHolder, int n) {
        this.mode = n;
        this.activity = cardPreparationActivity;
        this.holder = nfcTagHolder;
    }

    @Override
    public final void run() {
        CardPreparationActivity cardPreparationActivity = this.activity;
        NfcTagHolder nfcTagHolder = this.holder;
        if (this.mode == 0) {
            if (!cardPreparationActivity.isActiveSession(nfcTagHolder)) return;
            cardPreparationActivity.cancelSession();
            cardPreparationActivity.screenState = 9;
            cardPreparationActivity.screenKey = "failure";
            cardPreparationActivity.errorCode = "NFC_TIMEOUT";
            cardPreparationActivity.showScreen();
            return;
        }
        if (!cardPreparationActivity.isActiveSession(nfcTagHolder)) return;
        cardPreparationActivity.screenState = nfcTagHolder.consent == null ? 3 : 6;
        cardPreparationActivity.screenKey = nfcTagHolder.consent == null ? "reading" : "writing";
        cardPreparationActivity.showScreen();
    }
}
