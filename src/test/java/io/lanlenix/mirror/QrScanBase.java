package io.lanlenix.mirror;

import android.Manifest;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Runs a QR scanner's camera thread together with the UI thread, as the phone does. */
public abstract class QrScanBase extends MainUiBase {
    static void grantCamera(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    }

    /** Runs what the camera thread and the UI thread hand each other until both are idle. */
    static void settle(Handler camera) {
        for (int i = 0; i < 6; i++) {
            MirrorDesktop.idle(camera.getLooper());
            idle();
        }
    }
}
