/*
 * Holds a step number and a string value tied to a connection object, and posts results to a
 * MirrorSession's handler. PolicyCompareActivity also stores scanned QR text in value and
 * connection, which is why connection is typed Object.
 */
package app.nfc;

import org.json.JSONObject;

public final class SigningRequest {
    public static final String[] firstStepKeys = {"threshold", "network", "profile", "sighash", "policy_id", "first_address", "local_position"};
    public static final String[] otherStepKeys = {"master_fingerprint", "origin_path", "xpub", "key_id"};
    public Object connection;
    public int step;
    public String value;

    public SigningRequest(int step, String value, MirrorSession session) {
        this.connection = session;
        this.step = step;
        this.value = value;
    }

    /**
     * Steps 1 to 7 map to firstStepKeys; steps 8 to 67 cycle through the four otherStepKeys, 15
     * groups in all. Example: 13 gives (13-8)%4 = 1, origin_path; 67 gives 3, key_id.
     */
    public static String stepKey(int step) {
        if (step < 1 || step > 67) {
            throw new IllegalArgumentException("STEP");
        }
        if (step <= 7) {
            return firstStepKeys[step - 1];
        }
        return otherStepKeys[(step - 8) % 4];
    }

    public boolean isCurrent() {
        MirrorSession mirrorSession = (MirrorSession) this.connection;
        // True only if the session still accepts this step and value equals its requestId; value
        // must be non-null here.
        return mirrorSession.isCurrentSession(this.step) && this.value.equals(mirrorSession.requestId);
    }

    public void postFailure(String code) {
        ((MirrorSession) this.connection).handler.post(new SessionNotifier(this, code, 1));
    }

    /**
     * A positive step is returned unchanged. Otherwise the text maps to the index of its stepKey:
     * 2 network, 3 profile, 4 sighash, 6 first_address, and 0 when nothing matches or both strings
     * are null.
     */
    public int networkCode() {
        int i = this.step;
        if (i > 0) {
            return i;
        }
        String str = this.value;
        if (str == null) {
            str = (String) this.connection;
        }
        if (str == null) {
            return 0;
        }
        if (str.equals("BITCOIN MAINNET") || str.equals("REGTEST")) {
            return 2;
        }
        if (str.equals("P2WSH / BIP48")) {
            return 3;
        }
        if (str.equals("SIGHASH_ALL")) {
            return 4;
        }
        // Requires bc1, tb1 or bcrt1 followed by 8 to 90 characters from the listed lowercase set;
        // uppercase text yields 0.
        return str.matches("(bc1|tb1|bcrt1)[023456789acdefghjklmnpqrstuvwxyz]{8,90}") ? 6 : 0;
    }

    /**
     * The step is passed as count, so StateUpdate can drop events from a session that is no longer
     * current.
     */
    public void postStatus(int status, String event) {
        ((MirrorSession) this.connection).handler.post(new StateUpdate(this, this.step, event, status));
    }

    public void postJson(JSONObject message) {
        ((MirrorSession) this.connection).handler.post(new ResultDispatcher(this, this.step, message, 1));
    }

    public void postNfcState(String bodyId) {
        ((MirrorSession) this.connection).handler.post(new SessionNotifier(this, bodyId, 2));
    }

    public SigningRequest() {}
}
