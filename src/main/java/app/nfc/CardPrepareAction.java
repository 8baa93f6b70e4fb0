/*
 * Dispatches one of five actions on a CardPreparationActivity by mode: start a plain scan, confirm
 * consent and scan with the armed session, finish, or go back. The consent path takes
 * pendingConsent once, clearing it before arming, so a repeated tap cannot reuse the same session.
 */
package app.nfc;

import android.os.SystemClock;

import io.lanlenix.mirror.CardPreparationActivity;

public final class CardPrepareAction
implements Runnable {
    public final CardPreparationActivity activity;
    public final int mode;

    public CardPrepareAction(CardPreparationActivity cardPreparationActivity, int n) {
        this.mode = n;
        this.activity = cardPreparationActivity;
    }

    @Override
    public final void run() {
        CardPreparationActivity cardPreparationActivity = this.activity;
        int n = this.mode;
        if (n == 0) {
            cardPreparationActivity.beginScan(null);
            return;
        }
        if (n == 1) {
            ConsentSession consentSession;
            // Does nothing unless the consent box exists and is ticked and a pending session is
            // held.
            if (cardPreparationActivity.consentBox == null || !cardPreparationActivity.consentBox.isChecked() || (consentSession = cardPreparationActivity.pendingConsent) == null) return;
            cardPreparationActivity.pendingConsent = null;
            // arm is given the current elapsed realtime; when it refuses, screen 9 is shown with
            // the expired key.
            if (!consentSession.arm(SystemClock.elapsedRealtime())) {
                cardPreparationActivity.screenState = 9;
                cardPreparationActivity.screenKey = "expired";
                cardPreparationActivity.showScreen();
                return;
            }
            DebugLog.log("card-prepare-user-confirmed");
            cardPreparationActivity.beginScan(consentSession);
            return;
        }
        if (n == 2) {
            cardPreparationActivity.beginScan(null);
            return;
        }
        if (n == 3) {
            cardPreparationActivity.finish();
            return;
        }
        cardPreparationActivity.onBackPressed();
    }
}
