/*
 * Applies a progress or connection event on the thread whose handler runs it. Kind 0, built from a
 * MainActivity, switches to the firmware-receiving screen and updates progress. Kind 1, built from
 * a SigningRequest, logs a GATT event for one session generation and records the time of a
 * connect.
 */
package app.nfc;

import android.os.SystemClock;

import io.lanlenix.mirror.MainActivity;

public final class StateUpdate implements Runnable {
    public final int kind;
    public final Object target;
    public final String label;
    public final int count;
    public final int status;

    public StateUpdate(SigningRequest request, int count, String label, int status) {
        this.kind = 1;
        this.target = request;
        this.count = count;
        this.label = label;
        this.status = status;
    }

    /**
     * Argument order differs from the other constructor: here the third argument becomes count,
     * used as progress done, and the fourth becomes status, used as progress total.
     */
    public StateUpdate(MainActivity activity, String label, int count, int status) {
        this.kind = 0;
        this.target = activity;
        this.label = label;
        this.count = count;
        this.status = status;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                if (mainActivity.isFinishing()) {
                    return;
                }
                mainActivity.localFirmware = false;
                boolean wasReceiving = mainActivity.screen.equals("fw-receiving");
                mainActivity.pendingText = label;
                // Example: count 512 and status 2048 give progressDone 512 of progressTotal 2048.
                mainActivity.progressDone = count;
                mainActivity.progressTotal = status;
                mainActivity.screen = "fw-receiving";
                mainActivity.errorCode = null;
                // Only the first update, or one arriving with no progress bar yet, re-renders;
                // later updates on fw-receiving just refresh the existing bar.
                if (wasReceiving && mainActivity.progressBar != null) {
                    mainActivity.updateProgress();
                    return;
                } else {
                    mainActivity.render();
                    return;
                }
            default:
                MirrorSession mirrorSession = (MirrorSession) ((SigningRequest) target).connection;
                // count holds the request's step, so events from an older session are ignored.
                if (mirrorSession.isCurrentSession(count)) {
                    DebugLog.log("gatt-" + label + " status=" + status);
                    if (label.equals("connected")) {
                        // Only a connected event records state 2 with elapsedRealtime; other
                        // events are only logged.
                        mirrorSession.timeoutState.update(2, SystemClock.elapsedRealtime());
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
