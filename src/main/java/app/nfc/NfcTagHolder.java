/*
 * One scan of CardPreparationActivity: the consent it redeems (null for a review), whether it was
 * released, the connected technology, its timeout task, and a flag so only one tap connects.
 */
package app.nfc;

import android.nfc.tech.TagTechnology;

import java.util.concurrent.atomic.AtomicBoolean;

public final class NfcTagHolder {
    public final ConsentSession consent;
    public volatile boolean released;
    public volatile TagTechnology tag;
    public NfcResultTask timeoutTask;
    public final AtomicBoolean connecting = new AtomicBoolean();

    public NfcTagHolder(ConsentSession consent) {
        this.consent = consent;
    }
}
