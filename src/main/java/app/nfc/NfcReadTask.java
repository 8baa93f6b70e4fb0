/*
 * Shows the outcome of one CardPreparationActivity scan on the main thread, if that scan is still
 * the active one; a late result only closes the consent it carries. The scan is ended first so its
 * timeout cannot replace the result. An error shows screen 9, a verified clear screen 7, a card
 * with leftover bytes screen 4 with its consent held as pendingConsent, and any other review
 * screen 8 with a text for the card's kind.
 */
package app.nfc;

import io.lanlenix.mirror.CardPreparationActivity;

public final class NfcReadTask implements Runnable {
    public static final String[] KIND_KEYS = {"cardEmpty", "cardResidual", "cardCryptogram", "cardDamaged", "cardOther", "cardInvalid"};
    public final CardPreparationActivity activity;
    public final NfcTagHolder holder;
    public final ConsentSession consent;
    public final String error;
    public final boolean verified;
    public final CardLayout layout;

    public NfcReadTask(CardPreparationActivity activity, NfcTagHolder holder, ConsentSession consent, String error, boolean verified, CardLayout layout) {
        this.activity = activity;
        this.holder = holder;
        this.consent = consent;
        this.error = error;
        this.verified = verified;
        this.layout = layout;
    }

    @Override
    public void run() {
        if (!activity.isActiveSession(holder)) {
            if (consent != null) consent.close();
            return;
        }
        activity.cancelSession();
        if (error != null) {
            activity.screenState = 9;
            activity.screenKey = "failure";
            activity.errorCode = error;
        } else if (verified) {
            activity.screenState = 7;
            activity.screenKey = "cardCleared";
        } else if (consent != null) {
            activity.pendingConsent = consent;
            activity.screenState = 4;
            activity.screenKey = KIND_KEYS[1];
        } else {
            activity.screenState = 8;
            activity.screenKey = KIND_KEYS[layout.kind - 1];
        }
        activity.showScreen();
    }
}
