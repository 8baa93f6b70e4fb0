/*
 * Installs a loaded firmware buffer into MainActivity and later expires it. Kind 0 closes any
 * buffer already held, makes this one current, and shows the ready screen with its name and size.
 * It also schedules kind 1. Kind 1 resets the firmware session only if the same buffer is still
 * current and the screen is fw-ready or fw-error.
 */
package app.nfc;

import io.lanlenix.mirror.MainActivity;

public final class FirmwareBufferTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final FirmwareBuffer buffer;

    public FirmwareBufferTask(MainActivity mainActivity, FirmwareBuffer firmwareBuffer, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.buffer = firmwareBuffer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FirmwareBuffer firmwareBuffer = this.buffer;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                if (mainActivity.isFinishing()) {
                    // A finishing activity never takes the buffer, so it is closed here instead.
                    firmwareBuffer.close();
                    return;
                }
                FirmwareBuffer previous = mainActivity.firmwareSession;
                if (previous != null) {
                    // The replaced buffer is closed before the field is overwritten.
                    previous.close();
                }
                mainActivity.firmwareSession = firmwareBuffer;
                mainActivity.pendingText = firmwareBuffer.name;
                mainActivity.progressDone = 0;
                mainActivity.progressTotal = firmwareBuffer.size();
                mainActivity.screen = "fw-ready";
                mainActivity.errorCode = null;
                mainActivity.render();
                // Drop the loaded file again after 30 minutes if it is still unused
                mainActivity.mainHandler.postDelayed(new FirmwareBufferTask(mainActivity, firmwareBuffer, 1), 1800000L);
                return;
            default:
                // Identity comparison: if a newer file was loaded, or the screen has moved past
                // ready or error, this expiry does nothing.
                if (mainActivity.firmwareSession == firmwareBuffer && (mainActivity.screen.equals("fw-ready") || mainActivity.screen.equals("fw-error"))) {
                    mainActivity.resetFirmwareSession();
                    return;
                }
                return;
        }
    }
}
