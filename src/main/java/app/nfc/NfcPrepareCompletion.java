/*
 * Finishes the user confirmation step of an NFC command. If the request is still current and still
 * waiting on this confirmation, it either restarts the NFC attempt or ends the request with an
 * error; a stale result only closes its consent session.
 */
package app.nfc;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/** NFC 准备阶段用户确认结束后的处理：重新开始或取消请求。 */
public final class NfcPrepareCompletion implements Runnable {
    public final Boolean confirmed;
    public final Throwable error;
    public final ConsentSession consent;
    public final CompletableFuture<?> future;
    public final NfcTagWriter manager;
    public final NfcWriteSession request;

    public NfcPrepareCompletion(
            NfcTagWriter manager, NfcWriteSession request, CompletableFuture<?> future,
            ConsentSession consent, Throwable error, Boolean confirmed
    ) {
        this.manager = manager;
        this.request = request;
        this.future = future;
        this.consent = consent;
        this.error = error;
        this.confirmed = confirmed;
    }

    @Override
    public final void run() {
        // A different current request, or a newer pendingAuth future, means this result is out of
        // date, so it must not touch the request.
        if (!manager.isCurrent(request) || request.pendingAuth != future) {
            consent.close();
            return;
        }
        request.pendingAuth = null;
        // Approval needs no error, an explicit TRUE and a successful arm at the current elapsed
        // time; a null decision counts as refusal.
        boolean approved = error == null && Boolean.TRUE.equals(confirmed) &&
                consent.arm(SystemClock.elapsedRealtime());
        if (approved) {
            DebugLog.log("nfc-inline-user-confirmed");
            request.request.postNfcState("nfcPrepareAgain");
            manager.startAttempt(request);
            return;
        }
        request.cancel();
        // On refusal the payload is zeroed, the timeout removed and the reader stopped before the
        // callback fails.
        Arrays.fill(request.payload, (byte) 0);
        manager.mainHandler.removeCallbacks(request.timeoutTask);
        manager.stopReader();
        // A TRUE decision that was still not approved reports NFC_PREPARE_EXPIRED; any other
        // decision reports CANCELLED.
        request.request.postFailure(Boolean.TRUE.equals(confirmed)
                ? "NFC_PREPARE_EXPIRED" : "CANCELLED");
    }
}
