/*
 * Receives the outcome of a CompletableFuture and passes the result and error, cast to Boolean and
 * Throwable, to an NfcPrepareCompletion posted on the writer's handler. The completion work
 * therefore runs on that handler's thread, not on the thread that completed the future.
 */
package app.nfc;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

public final class CompletionCallback implements BiConsumer {
    public final NfcTagWriter writer;
    public final NfcWriteSession session;
    public final CompletableFuture future;
    public final ConsentSession consent;

    public CompletionCallback(NfcTagWriter writer, NfcWriteSession session, CompletableFuture future, ConsentSession consent) {
        this.writer = writer;
        this.session = session;
        this.future = future;
        this.consent = consent;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object result, Object error) {
        this.writer.mainHandler.post(new NfcPrepareCompletion(this.writer, this.session, this.future, this.consent, (Throwable) error, (Boolean) result));
    }
}
