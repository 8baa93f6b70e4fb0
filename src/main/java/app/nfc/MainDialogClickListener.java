/*
 * Turns dialog clicks into MainActivity actions, chosen by the action code fixed at construction:
 * saving diagnostics, switching language, resetting the firmware session or opening Bluetooth
 * settings.
 */
package app.nfc;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import io.lanlenix.mirror.MainActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.launchSaveDiagnostic();
                return;
            case 1:
                // which is the clicked item's position and indexes supportedLanguages directly.
                activity.language = activity.supportedLanguages[which];
                activity.settings.edit().putString("language", activity.language).apply();
                // During onboarding the welcome screen is shown again in the new language;
                // otherwise the current screen is redrawn.
                if (activity.onboarding) {
                    activity.showWelcome(activity.welcomeIsFirstRun);
                    return;
                } else {
                    activity.render();
                    return;
                }
            case 2:
                activity.resetFirmwareSession();
                return;
            case 3:
                try {
                    // If no settings activity exists, the exception is swallowed and the click
                    // does nothing.
                    activity.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                    return;
                } catch (ActivityNotFoundException e) {
                    return;
                }
            default:
                // Any action value other than 0 to 3 resets the firmware session, just as case 2
                // does.
                activity.resetFirmwareSession();
                return;
        }
    }
}
