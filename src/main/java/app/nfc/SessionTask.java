/*
 * Runs a delayed check against a MirrorSession using the sequence number captured when the task
 * was scheduled. The session's live sequence and request id decide whether it still applies, so a
 * task that outlives its session or request does nothing.
 */
package app.nfc;

// Session tasks tied to a sequence: kind 0 reports whether sending finished,
// kind 1 is the mirror timeout, any other kind is the NFC timeout. Each one
// only acts while its sequence is still the current session.
public final class SessionTask implements Runnable {
    public final int kind;
    public final MirrorSession session;
    public final int sequence;
    public final String result;

    public SessionTask(MirrorSession session, int sequence, String result, int kind) {
        this.kind = kind;
        this.session = session;
        this.sequence = sequence;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MirrorSession session = this.session;
                // Only reported while no app request is pending.
                if (session.isCurrentSession(sequence) && session.requestId == null) {
                    // A non-null result means the QR payload went out; null reports it as expired,
                    // with operation-error as the state.
                    boolean sent = result != null;
                    session.host.state(
                            sent ? "done" : "operation-error",
                            sent ? "qrSent" : "qrExpired",
                            null
                    );
                }
                return;
            case 1:
                session = this.session;
                // Here result holds the request id the timeout was armed for; once a newer request
                // replaces requestId the comparison fails and the timeout lapses. The same holds
                // for the default kind, and result must be non-null for both, since equals is
                // called on it.
                if (session.isCurrentSession(sequence)
                        && result.equals(session.requestId)) {
                    session.sendQrResult(null, "MIRROR_TIMEOUT");
                }
                return;
            default:
                session = this.session;
                if (session.isCurrentSession(sequence) && result.equals(session.requestId)) {
                    session.sendNfcResult(false, "NFC_TIMEOUT", null, null);
                }
        }
    }
}
