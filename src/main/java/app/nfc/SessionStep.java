/*
 * Performs one session action on a MirrorSession. Starting a session bumps the sequence counter,
 * which every task scheduled for the old session compares against, so earlier delayed tasks stop
 * acting. Starting an NFC exchange posts work to the tagWriter's handler with a SigningRequest
 * that carries the current sequence and request id back to the session.
 */
package app.nfc;

import android.os.SystemClock;

import java.security.SecureRandom;
import java.util.Locale;

// Session actions: kind 0 closes the session and shows Home, 1 shuts down,
// 2 starts a new visible session, any other kind starts the pending NFC
// exchange.
public final class SessionStep implements Runnable {
    public final int kind;
    public final MirrorSession session;

    public SessionStep(MirrorSession session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final void run() {
        MirrorSession session;
        switch (kind) {
            case 0:
                session = this.session;
                session.closeSession();
                session.host.state("home", "homeBody", null);
                return;
            case 1:
                session = this.session;
                session.closeSession();
                // The closed flag is set before the close task is posted and the executor is
                // stopped, then the worker quits after the tasks already queued.
                session.tagWriter.disposed = true;
                session.tagWriter.mainHandler.post(new ModeTask(session.tagWriter, 0));
                session.tagWriter.executor.shutdownNow();
                session.worker.quitSafely();
                return;
            case 2:
                session = this.session;
                // A new session supersedes the previous one.
                session.closeSession();
                // Pre-increment, so the new session gets a number no earlier task holds.
                int sequence = ++session.sequence;
                session.active = true;
                // All three activity timestamps start at the same elapsedRealtime reading, and
                // sessionStart copies it.
                session.lastUserTime = session.lastInputTime =
                        session.lastSeen = SystemClock.elapsedRealtime();
                session.sessionStart = session.lastSeen;
                // Tokens from the previous session are dropped before any connection can add new
                // ones.
                session.pendingTokens.clear();
                BestStatusTracker tracker = new BestStatusTracker();
                // The fresh tracker begins in phase 1, timed from the session start.
                tracker.status = 1;
                tracker.time = session.sessionStart;
                session.timeoutState = tracker;
                try {
                    // A six-digit PIN padded with zeros: 42 becomes "000042". Locale.ROOT keeps
                    // ASCII digits whatever the device locale.
                    final String code = String.format(Locale.ROOT, "%06d",
                            Integer.valueOf(new SecureRandom().nextInt(1000000)));
                    session.pairing = new PinPairing(code);
                    session.host.state("starting", "bluetoothPermission", code);
                    DebugLog.log("visibility-start");
                    // The server gets a SigningRequest with this session's sequence and the PIN,
                    // so its callbacks can be checked against the current session.
                    final BleMirrorServer server = new BleMirrorServer(session.activity,
                            new SigningRequest(sequence, code, session));
                    session.transport = server;
                    server.handler.post(new GattServerSetupTask(server, 0));
                    // An IndexedTask of kind 3 for this sequence runs 5 seconds after start.
                    session.handler.postDelayed(
                            new IndexedTask(session, sequence, 3), 5_000L);
                } catch (Exception e) {
                    // Any failure while setting up the server fails the session with a sanitized
                    // form of the exception message.
                    session.failSession(MirrorSession.sanitizeCode(e.getMessage()));
                }
                return;
            default:
                session = this.session;
                // Proceeds only for an active session waiting on input with a pending request
                // whose purpose is not a known payload type, and only if no exchange was already
                // claimed.
                if (!session.active || !session.awaitingInput
                        || session.requestId == null
                        || ScanSupport.isKnownPayloadType(session.requestPurpose)
                        || session.hasQrRequest) {
                    return;
                }
                // Claimed once, so the exchange is started only one time.
                session.hasQrRequest = true;
                session.lastSeen = SystemClock.elapsedRealtime();
                String requestId = session.requestId;
                sequence = session.sequence;
                // "link" and "psbt-read" are shown as reading and go to the NFC write task; every
                // other purpose is shown as checking and writes the secret payload.
                String stage = session.requestPurpose.equals("link")
                        || session.requestPurpose.equals("psbt-read")
                        ? "reading" : "checking";
                session.host.state("nfc", stage, null);
                final SigningRequest completion = new SigningRequest(sequence, requestId, session);
                if (session.requestPurpose.equals("link")
                        || session.requestPurpose.equals("psbt-read")) {
                    session.tagWriter.mainHandler.post(
                            new NfcTask(session.tagWriter, completion, requestId, 10));
                } else {
                    // The task gets its own copy, so later changes to session.secretBytes do not
                    // reach it.
                    byte[] payload = session.secretBytes.clone();
                    session.tagWriter.mainHandler.post(new NfcWriteTask(session.tagWriter,
                            payload, completion, requestId, session.requestPurpose));
                }
        }
    }
}
