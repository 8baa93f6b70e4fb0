/*
 * The link NdefTag talks through for one tapped card. Kind 1 belongs to a CardPreparationActivity
 * scan (owner the activity, session its NfcTagHolder), kind 2 to an NfcTagWriter attempt (owner
 * the writer, session its NfcWriteSession). prepare, complete and checkActive refuse with
 * CANCELLED once that scan or attempt is no longer the current one; transceive sends one command
 * through IsoDep or NfcA and, for the writer, notes it in the stage trace.
 */
package app.nfc;

import android.nfc.tech.TagTechnology;
import android.os.SystemClock;

import io.lanlenix.mirror.CardPreparationActivity;

import java.io.IOException;

public final class PrepareCallback {
    public final int kind;
    public final Object owner;
    public final Object session;
    public final TagTransceiver link;

    public PrepareCallback(Object owner, Object session, TagTechnology tech, boolean isoDep, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.session = session;
        this.link = new TagTransceiver(tech, isoDep ? 1 : 0);
    }

    public void prepare() {
        boolean current = kind == 1
                ? ((CardPreparationActivity) owner).isActiveSession((NfcTagHolder) session)
                : ((NfcTagWriter) owner).isCurrent((NfcWriteSession) session);
        PinPairing.check("CANCELLED", current);
    }

    public void complete() {
        prepare();
    }

    public void checkActive() {
        prepare();
    }

    public byte[] transceive(byte[] command) throws IOException {
        long start = SystemClock.elapsedRealtime();
        byte[] response = link.apply(command);
        if (kind == 2) {
            NfcStageLogger trace = ((NfcWriteSession) session).trace;
            synchronized (trace) {
                trace.command = command[0] & 0xff;
                trace.ins = command.length > 1 ? command[1] & 0xff : -1;
                trace.len = response.length;
                trace.sw = response.length >= 2 ? NdefTag.u16(response.length - 2, response) : -1;
                trace.ms = (int) (SystemClock.elapsedRealtime() - start);
            }
        }
        return response;
    }

    /**
     * NdefTag's stages 1, 2 and 3 are the trace's RECHECK, WRITE and VERIFY.
     */
    public void setStage(int stage) {
        if (kind == 2) ((NfcWriteSession) session).trace.setStage(5 + stage);
    }
}
