/*
 * Holds the state of one NFC write: name, purpose, payload and request, plus volatile fields,
 * shared across threads, for the open tag, the consent session, the pending futures and progress
 * flags. cancel tears down whatever is open: it completes pending futures with false so waiters
 * resume, closes the consent session and the tag, and zeroes the payload unless the write has
 * finished with no pending auth.
 */
package app.nfc;

import android.nfc.tech.TagTechnology;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NfcWriteSession {
    public final String name;
    public final String purpose;
    public final byte[] payload;
    public final SigningRequest request;
    public final NfcStageLogger trace = new NfcStageLogger();
    public volatile TagTechnology tag;
    public volatile ConsentSession session;
    public volatile CompletableFuture pendingResult;
    public volatile CompletableFuture pendingAuth;
    public volatile boolean cancelled;
    public volatile int attempt;
    public volatile String challenge;
    public final AtomicBoolean finished = new AtomicBoolean();
    public volatile String payloadHash;
    public volatile String memoryHash;
    public NfcTask timeoutTask;
    public int retries;

    public NfcWriteSession(String name, String purpose, byte[] payload, SigningRequest request) {
        // The trace starts at state 1, with its last command, status, length and error fields set
        // to -1.
        NfcStageLogger logger = this.trace;
        logger.stage = 1;
        logger.command = -1;
        logger.sw = -1;
        logger.len = -1;
        logger.ins = -1;
        this.name = name;
        this.purpose = purpose;
        this.payload = payload;
        this.request = request;
    }

    public final void cancel() {
        synchronized (this.trace) {
            this.trace.log("nfc-cancel");
        }
        this.cancelled = true;
        CompletableFuture future = this.pendingResult;
        if (future != null) {
            // Completing with FALSE gives waiters a plain negative result; complete has no effect
            // if the future is already done.
            future.complete(Boolean.FALSE);
        }
        CompletableFuture future2 = this.pendingAuth;
        if (future2 != null) {
            future2.complete(Boolean.FALSE);
        }
        ConsentSession consentSession = this.session;
        if (consentSession != null) {
            consentSession.close();
        }
        TagTechnology tag = this.tag;
        if (tag != null) {
            try {
                // Close errors are ignored, so the remaining teardown steps still run.
                tag.close();
            } catch (Exception unused) {
            }
        }
        // The payload is kept only when finished is set and no auth future remains; any other
        // state, including a cancel before finishing, zeroes it.
        if (!this.finished.get() || this.pendingAuth != null) {
            Arrays.fill(this.payload, (byte) 0);
        }
    }
}
