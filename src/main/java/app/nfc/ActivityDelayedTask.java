/*
 * A delayed check that stops the activity's active job only if the activity is still not resumed
 * and lifecycleTick still equals the tick captured when the task was posted. If the screen comes
 * back or the tick advances, the task does nothing.
 */
package app.nfc;

import io.lanlenix.mirror.DeviceFirmwareActivity;

public final class ActivityDelayedTask implements Runnable {
    public final DeviceFirmwareActivity activity;
    public final long tick;

    public ActivityDelayedTask(DeviceFirmwareActivity deviceFirmwareActivity, long tick) {
        this.activity = deviceFirmwareActivity;
        this.tick = tick;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DeviceFirmwareActivity deviceFirmwareActivity = this.activity;
        if (!deviceFirmwareActivity.resumed && this.tick == deviceFirmwareActivity.lifecycleTick && deviceFirmwareActivity.hasActiveJob()) {
            deviceFirmwareActivity.requestStop();
        }
    }
}
