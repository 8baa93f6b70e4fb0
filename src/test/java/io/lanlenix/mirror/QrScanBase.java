package io.lanlenix.mirror;

import android.Manifest;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

    /**
     * Gives the view its surface and runs the scanner's open, but holds back the camera service's
     * answer, as a real camera answers some time later; returns that answer.
     */
    static Runnable openLater(TextureView view, Handler camera) {
        ShadowLooper looper = shadowOf(camera.getLooper());
        looper.pause();
        QrCamera.surfaceReady(view);
        looper.runOneTask();
        Message answer = ReflectionHelpers.getField(camera.getLooper().getQueue(), "mMessages");
        Runnable opened = answer.getCallback();
        camera.removeCallbacksAndMessages(null);
        return opened;
    }

    /** Runs the scanner's teardown, then delivers the held-back answer: the camera is closed and the thread ends. */
    static void assertReleased(Handler camera, Runnable opened) throws InterruptedException {
        shadowOf(camera.getLooper()).idle();
        camera.post(opened);
        MirrorDesktop.idle(camera.getLooper());
        CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertTrue(ReflectionHelpers.<Boolean>getField(Shadow.extract(device), "closed"));
        camera.getLooper().getThread().join(1000);
        assertFalse(camera.getLooper().getThread().isAlive());
    }
}
