/*
 * Accepts a discovered NFC tag for one attempt of a command request and hands the tag work to the
 * session's executor. Only the first tag for the current attempt is accepted; later or stale
 * discoveries are dropped.
 */
package app.nfc;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;

public final class NfcReaderCallback implements NfcAdapter.ReaderCallback {
    public final int generation;
    public final NfcTagWriter manager;
    public final NfcWriteSession request;

    public NfcReaderCallback(NfcTagWriter manager, NfcWriteSession request, int generation) {
        this.manager = manager;
        this.request = request;
        this.generation = generation;
    }

    @Override
    public final void onTagDiscovered(Tag tag) {
        NfcTagWriter manager = this.manager;
        NfcWriteSession request = this.request;
        int generation = this.generation;
        boolean accepted;
        synchronized (request) {
            // compareAndSet flips finished only once, so a second tag seen for the same generation
            // is ignored.
            accepted = manager.isCurrent(request)
                    && generation == request.attempt
                    && request.finished.compareAndSet(false, true);
        }
        if (!accepted) return;
        try {
            manager.executor.execute(new NfcTask(manager, request, tag, 9));
        } catch (RejectedExecutionException ignored) {
            // If the executor refuses the task, the request is cancelled and its payload zeroed.
            request.cancel();
            Arrays.fill(request.payload, (byte) 0);
        }
    }
}
