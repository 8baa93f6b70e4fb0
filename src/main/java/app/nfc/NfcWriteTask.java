/*
 * Starts one NFC write for a signing request. If the writer was cancelled it stops early;
 * otherwise it makes a new NfcWriteSession the writer's current session, checks the NFC adapter,
 * arms a timeout and begins an attempt. Failures are reported by posting a text code to the
 * request.
 */
package app.nfc;

import android.nfc.NfcAdapter;

import java.util.Arrays;

public final class NfcWriteTask implements Runnable {
    public final NfcTagWriter writer;
    public final byte[] payload;
    public final SigningRequest request;
    public final String name;
    public final String purpose;

    public NfcWriteTask(NfcTagWriter nfcTagWriter, byte[] payload, SigningRequest signingRequest, String name, String purpose) {
        this.writer = nfcTagWriter;
        this.payload = payload;
        this.request = signingRequest;
        this.name = name;
        this.purpose = purpose;
    }

    @Override
    public final void run() {
        int purposeCode = 0;
        NfcTagWriter nfcTagWriter = this.writer;
        byte[] payload = this.payload;
        SigningRequest signingRequest = this.request;
        String name = this.name;
        String purpose = this.purpose;
        if (nfcTagWriter.disposed) {
            // The payload is zeroed before returning, so a cancelled write leaves no copy of it in
            // this array.
            Arrays.fill(payload, (byte) 0);
            signingRequest.postFailure("CANCELLED");
            return;
        }
        nfcTagWriter.reset();
        NfcWriteSession nfcWriteSession = new NfcWriteSession(name, purpose, payload, signingRequest);
        nfcTagWriter.session = nfcWriteSession;
        nfcWriteSession.trace.setStage(1);
        // Only the numeric purpose code is logged, never the purpose text: clone is 3, decrypt 4,
        // psbt-write 5, and anything else, including null, stays 0.
        if ("clone".equals(purpose)) {
            purposeCode = 3;
        } else if ("decrypt".equals(purpose)) {
            purposeCode = 4;
        } else if ("psbt-write".equals(purpose)) {
            purposeCode = 5;
        }
        DebugLog.log("nfc-write-request purpose=" + purposeCode + " bytes=" + payload.length);
        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(nfcTagWriter.activity);
        // A missing or disabled adapter cancels the new session, which zeroes its payload because
        // it has not finished, and reports NFC_DISABLED.
        if (defaultAdapter == null || !defaultAdapter.isEnabled()) {
            nfcWriteSession.cancel();
            signingRequest.postFailure("NFC_DISABLED");
            return;
        }
        NfcTask nfcTask = new NfcTask(nfcTagWriter, nfcWriteSession, signingRequest, 11);
        // The timeout task is stored on the session and posted on the writer's handler to run
        // 180000 ms, three minutes, later.
        nfcWriteSession.timeoutTask = nfcTask;
        nfcTagWriter.mainHandler.postDelayed(nfcTask, 180000L);
        nfcTagWriter.startAttempt(nfcWriteSession);
    }
}
