/*
 * Applies the outcome of one NfcTagWriter tap on the main thread, if its write session is still
 * current; a late outcome only closes the consent it carries. A lost tag that may be retried arms
 * another attempt. A card with leftover bytes keeps its consent on the session and asks the user,
 * through the mirror session, whether it may be cleared; the answer comes back through
 * CompletionCallback. Otherwise the write ends: its timeout is removed, the reader goes idle, and
 * the desktop gets the payload hash or the error code.
 */
package app.nfc;

import java.util.concurrent.CompletableFuture;

public final class TagResultTask implements Runnable {
    public final NfcTagWriter writer;
    public final NfcWriteSession session;
    public final ConsentSession prepared;
    public final boolean retry;
    public final String error;
    public final String hash;

    public TagResultTask(NfcTagWriter writer, NfcWriteSession session, ConsentSession prepared, boolean retry, String error, String hash) {
        this.writer = writer;
        this.session = session;
        this.prepared = prepared;
        this.retry = retry;
        this.error = error;
        this.hash = hash;
    }

    @Override
    public void run() {
        NfcWriteSession session = this.session;
        if (!writer.isCurrent(session)) {
            if (prepared != null) prepared.close();
            return;
        }
        if (retry) {
            session.retries++;
            writer.startAttempt(session);
            return;
        }
        if (prepared != null) {
            session.session = prepared;
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            session.pendingAuth = future;
            future.whenComplete(new CompletionCallback(writer, session, future, prepared));
            ((MirrorSession) session.request.connection).handler.post(new TaskRunner(session.request, future, 10));
            return;
        }
        writer.mainHandler.removeCallbacks(session.timeoutTask);
        writer.stopReader();
        if (error == null) {
            ((MirrorSession) session.request.connection).handler.post(new SessionNotifier(session.request, hash, 0));
        } else {
            session.request.postFailure(error);
        }
    }
}
