/*
 * Delivers a result to its consumer, by kind, on the thread whose handler runs it. Kinds 0 and 1
 * act on a SigningRequest's MirrorSession only if that session is still the one identified by
 * index. Kind 0 runs a PayloadStep over raw bytes, and kind 1 sends a JSON object encrypted. Any
 * other kind stores scanned QR text into a PolicyCompareActivity's state, guarded by
 * scanGeneration, and refreshes that screen.
 */
package app.nfc;

import io.lanlenix.mirror.PolicyCompareActivity;
import app.policy.PolicyHolder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public final class ResultDispatcher implements Runnable {
    public final int kind;
    public final Object owner;
    public final int index;
    public final Object payload;

    public ResultDispatcher(Object owner, int index, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                int i = this.index;
                byte[] data = (byte[]) this.payload;
                SigningRequest signingRequest = (SigningRequest) this.owner;
                try {
                    MirrorSession mirrorSession = (MirrorSession) signingRequest.connection;
                    PayloadStep payloadStep = new PayloadStep(signingRequest, data, 0);
                    // A stale index drops the result silently; any exception from the step fails
                    // the session with a sanitized code.
                    if (mirrorSession.isCurrentSession(i)) {
                        try {
                            payloadStep.execute();
                        } catch (Exception e) {
                            mirrorSession.failSession(MirrorSession.sanitizeCode(e.getMessage()));
                        }
                    }
                    return;
                } finally {
                    // The finally block zeroes the byte array on every path, including stale
                    // session and failure, so the posted array holds only zeros afterwards.
                    Arrays.fill(data, (byte) 0);
                }
            case 1:
                JSONObject message = (JSONObject) this.payload;
                SigningRequest signingRequest2 = (SigningRequest) this.owner;
                MirrorSession mirrorSession2 = (MirrorSession) signingRequest2.connection;
                if (mirrorSession2.isCurrentSession(this.index)) {
                    try {
                        // Sending also requires isCurrent, meaning the request's value still
                        // matches the session's requestId.
                        if (signingRequest2.isCurrent()) {
                            mirrorSession2.sendEncrypted(message, null);
                        }
                    } catch (Exception e2) {
                        mirrorSession2.failSession(MirrorSession.sanitizeCode(e2.getMessage()));
                    }
                }
                return;
            default:
                PolicyCompareActivity policyCompareActivity = ((PolicyHolder) this.owner).activity;
                int i2 = policyCompareActivity.scanGeneration;
                // A result from an older scan, or one arriving while paused, is ignored and the
                // scanner is left as it is.
                if (this.index != i2 || !policyCompareActivity.resumed) {
                    return;
                }
                policyCompareActivity.stopScanner();
                try {
                    String qrText = (String) this.payload;
                    SigningRequest state = policyCompareActivity.state;
                    // QR payloads must be non-empty and at most 1024 UTF-8 bytes
                    if (policyCompareActivity.deviceMode) {
                        // The limit counts UTF-8 bytes, not characters: 600 two-byte characters
                        // make 1200 bytes and are rejected.
                        if (qrText.isEmpty() || qrText.getBytes(StandardCharsets.UTF_8).length > 1024) {
                            throw new IllegalArgumentException("QR");
                        }
                        // deviceMode decides whether the text goes into value or into connection
                        // of the shared state.
                        state.value = qrText;
                    } else {
                        if (qrText.isEmpty() || qrText.getBytes(StandardCharsets.UTF_8).length > 1024) {
                            throw new IllegalArgumentException("QR");
                        }
                        state.connection = qrText;
                    }
                } catch (IllegalArgumentException unused) {
                    policyCompareActivity.errorMessage = PolicyCompareActivity.text(policyCompareActivity, "invalidQr");
                } catch (Exception unused2) {
                    // Any other failure, for instance a null payload failing isEmpty, is reported
                    // as cameraError.
                    policyCompareActivity.errorMessage = PolicyCompareActivity.text(policyCompareActivity, "cameraError");
                }
                // The screen is refreshed after both success and failure so the new value or error
                // message appears.
                policyCompareActivity.refreshUi();
                return;
        }
    }
}
