/*
 * Handles an event from a session's connection on the MirrorSession that the request belongs to.
 * Every kind first checks that the sequence captured at scheduling is still current, so events
 * from a replaced session are dropped.
 */
package app.nfc;

// Session events tied to a sequence: kind 0 shows the PIN for pairing a
// phone, kind 1 fails the session with the given code, any other kind runs
// the request action for the payload.
public final class SessionEventTask implements Runnable {
    public final int kind;
    public final SigningRequest request;
    public final int sequence;
    public final String payload;

    public SessionEventTask(SigningRequest request, int sequence, String payload, int kind) {
        this.kind = kind;
        this.request = request;
        this.sequence = sequence;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // request.connection is cast to MirrorSession, so a request passed here must come from
        // one.
        MirrorSession connection = (MirrorSession) request.connection;
        switch (kind) {
            case 0:
                if (connection.isCurrentSession(sequence))
                    connection.host.state("visible", "pinPhone", payload);
                return;
            case 1:
                if (connection.isCurrentSession(sequence))
                    connection.failSession(payload);
                return;
            default:
                // The action is built before the sequence check but performed only if the session
                // is still current.
                RequestAction deliver = new RequestAction(request, payload, 1);
                if (connection.isCurrentSession(sequence)) {
                    try {
                        deliver.perform();
                    } catch (Exception e) {
                        // Any exception from the action fails the whole session with a sanitized
                        // form of its message.
                        connection.failSession(MirrorSession.sanitizeCode(
                                e.getMessage()));
                    }
                }
        }
    }
}
