/*
 * Starts the pairing once the desktop has subscribed (kind 1, the only kind): the hello phase
 * begins and the phone's session id, public key and nonce go out as a plain frame. The PIN the
 * action is handed stays on the phone; the desktop proves it with PinPairing.pinMac.
 */
package app.nfc;

import android.os.SystemClock;

import org.json.JSONObject;

public final class RequestAction {
    public final SigningRequest request;

    public RequestAction(SigningRequest request, String payload, int kind) {
        this.request = request;
    }

    public void perform() throws Exception {
        MirrorSession session = (MirrorSession) request.connection;
        PinPairing pairing = session.pairing;
        pairing.state = 1;
        session.timeoutState.update(3, SystemClock.elapsedRealtime());
        session.sendPlain(new JSONObject().put("type", "hello").put("v", 1).put("sid", pairing.sessionId)
            .put("pub", pairing.publicKeyHex).put("nonce", pairing.nonce));
        DebugLog.log("hello-sent");
    }
}
