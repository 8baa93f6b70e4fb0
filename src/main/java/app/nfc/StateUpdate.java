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

    public StateUpdate(SigningRequest signingRequest, int i, String str, int i2) {
        this.kind = 1;
        this.target = signingRequest;
        this.count = i;
        this.label = str;
        this.status = i2;
    }

    /**
     * Argument order differs from the other constructor: here the third argument becomes count,
     * used as progress done, and the fourth becomes status, used as progress total.
     */
    public StateUpdate(MainActivity mainActivity, String str, int i, int i2) {
        this.kind = 0;
        this.target = mainActivity;
        this.label = str;
        this.count = i;
        this.status = i2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.status;
        String str = this.label;
        int i2 = this.count;
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                int i3 = MainActivity.defaultFlag;
                MainActivity mainActivity = (MainActivity) obj;
                if (mainActivity.isFinishing()) {
                    return;
                }
                mainActivity.localFirmware = false;
                boolean equals = mainActivity.screen.equals("fw-receiving");
                mainActivity.pendingText = str;
                // Example: count 512 and status 2048 give progressDone 512 of progressTotal 2048.
                mainActivity.progressDone = i2;
                mainActivity.progressTotal = i;
                mainActivity.screen = "fw-receiving";
                mainActivity.errorCode = null;
                // Only the first update, or one arriving with no progress bar yet, re-renders;
                // later updates on fw-receiving just refresh the existing bar.
                if (equals && mainActivity.progressBar != null) {
                    mainActivity.updateProgress();
                    return;
                } else {
                    mainActivity.render();
                    return;
                }
            default:
                MirrorSession mirrorSession = (MirrorSession) ((SigningRequest) obj).connection;
                // count holds the request's step, so events from an older session are ignored.
                if (mirrorSession.isCurrentSession(i2)) {
                    DebugLog.log("gatt-" + str + " status=" + i);
                    if (str.equals("connected")) {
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
