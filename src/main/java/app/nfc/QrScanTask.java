/*
 * Handles scanned QR text for a mirror session in one of two ways. Kind 0 decodes the text through
 * the card session, offers a timeout-state update, posts a GATT setup task and queues the decoded
 * bytes on the BLE transport, then reports connecting; any exception instead reports cameraError
 * on the qr screen. Other kinds accept text only while a request with a known payload type is
 * awaiting input: invalid text triggers a rescan, and valid text is sent trimmed.
 */
package app.nfc;

import android.os.SystemClock;

import java.util.Arrays;

public final class QrScanTask implements Runnable {
    public final int kind;
    public final MirrorSession session;
    public final String text;

    public QrScanTask(int kind, String text, MirrorSession mirrorSession) {
        this.kind = kind;
        this.session = mirrorSession;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MirrorSession mirrorSession = this.session;
        switch (kind) {
            case 0:
                MirrorListener mirrorListener = mirrorSession.host;
                if (mirrorSession.active) {
                    try {
                        byte[] decoded = mirrorSession.pairing.acceptQr(text);
                        // Status 6 is offered to the tracker, which keeps it only if it outranks
                        // the stored status.
                        mirrorSession.timeoutState.update(6, SystemClock.elapsedRealtime());
                        try {
                            BleMirrorServer bleMirrorServer = mirrorSession.transport;
                            bleMirrorServer.handler.post(new GattServerSetupTask(bleMirrorServer, 1));
                            mirrorSession.transport.enqueue(decoded, null);
                        } finally {
                            // The decoded bytes are zeroed whether enqueue succeeds or throws; an
                            // exception still reaches the catch below.
                            Arrays.fill(decoded, (byte) 0);
                        }
                        mirrorListener.state("connecting", "busyTransfer", null);
                    } catch (Exception exception) {
                        // The exception message goes through sanitizeCode before it is shown, and
                        // the log line carries no detail.
                        mirrorListener.state("qr", "cameraError", MirrorSession.sanitizeCode(exception.getMessage()));
                        DebugLog.log("qr-rejected");
                    }
                }
                return;
            default:
                if (mirrorSession.active && mirrorSession.awaitingInput && mirrorSession.requestId != null && ScanSupport.isKnownPayloadType(mirrorSession.requestPurpose)) {
                    if (!ScanSupport.isValidPayload(mirrorSession.requestPurpose, text)) {
                        mirrorSession.host.scanQr(mirrorSession.requestPurpose);
                        return;
                    } else {
                        mirrorSession.sendQrResult(text.trim(), null);
                        return;
                    }
                } else {
                    return;
                }
        }
    }
}
