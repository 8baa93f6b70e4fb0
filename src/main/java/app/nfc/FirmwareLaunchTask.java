/*
 * Ends the connecting state, then starts the firmware screen for a result that comes back to
 * MainActivity's onActivityResult with request code 61.
 */
package app.nfc;

import android.content.Intent;

import io.lanlenix.mirror.DeviceFirmwareActivity;
import io.lanlenix.mirror.MainActivity;

/**
 * Clears the activity's connecting state and, unless the activity is going
 * away, opens {@link DeviceFirmwareActivity} for a result (request code 61).
 * When {@code useOriginal} is set, the extra {@code "model"="original"} is
 * passed along.
 */
public final class FirmwareLaunchTask implements Runnable {
    public final MainActivity activity;
    public final boolean useOriginal;

    public FirmwareLaunchTask(MainActivity mainActivity, boolean useOriginal) {
        this.activity = mainActivity;
        this.useOriginal = useOriginal;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        // Cleared before the finishing check, so the flag is reset even when nothing is launched.
        mainActivity.connectionStarted = false;
        // A finishing or destroyed activity starts nothing.
        if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            Intent intent = new Intent(mainActivity, DeviceFirmwareActivity.class);
            if (useOriginal) {
                // Without useOriginal no extra is added, so the started activity sees no "model"
                // value.
                intent.putExtra("model", "original");
            }
            mainActivity.startActivityForResult(intent, 61);
        }
    }
}
