/*
 * Exercises the QR scan screen's controls from the home activity with the fake camera. A denied
 * permission shows the camera error, and focus and zoom stay disabled until the surface is ready
 * and the camera thread has run. Zoom changes the capture crop, and cancel and back both return to
 * the read button. A second test cancels while the camera open is still pending, then checks that
 * the late camera is closed and its thread ends.
 */
package io.lanlenix.mirror;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.view.View;

import app.nfc.CameraSession;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5 job 3: camera permission, focus and zoom once configured, cancel and back. */
public class QrScannerControlsTest extends QrScanBase {
    @Test
    public void permissionFocusZoomCancelAndBack() {
        MainActivity main = launchHome();
        QrCamera.install();
        main.scanQr("descriptor");
        idle();
        assertTrue(shows(main, "qrDescriptor"));

        // With the permission denied, tapping readQr asks for it. The denied answer must end on
        // the camera error, not on a scanner.
        grantCamera(false);
        tap(main, "readQr");
        assertEquals(11, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(shows(main, "cameraError"));

        grantCamera(true);
        tap(main, "readQr");
        CameraSession camera = main.qrScanner;
        View focus = find(screen(main), main.localize("qrFocus"));
        View zoom = find(screen(main), main.localize("qrZoom"));
        // Both controls start disabled because the camera is configured only after the surface is
        // ready and settle has run the camera thread.
        assertFalse(focus.isEnabled() || zoom.isEnabled());
        QrCamera.surfaceReady(camera.textureView);
        settle(camera.handler);
        assertTrue(focus.isEnabled() && zoom.isEnabled());
        tap(main, "qrZoom");
        settle(camera.handler);
        // After zoom the button shows the zoom-off label. The crop asserted next must be set on
        // the request builder the session keeps: 2000 wide and 1500 tall.
        assertTrue(shows(main, "qrZoomOff"));
        assertEquals(new Rect(1000, 750, 3000, 2250), camera.requestBuilder.get(CaptureRequest.SCALER_CROP_REGION));

        tap(main, "cancel");
        // Cancel closes the camera at once and brings back the read button. A fresh tap then
        // creates a new qrScanner, which back dismisses together with the QR screen.
        assertTrue(camera.closed);
        assertTrue(shows(main, "readQr"));
        tap(main, "readQr");
        assertNotNull(main.qrScanner);
        main.onBackPressed();
        idle();
        assertFalse(main.qrScreen);
        assertTrue(shows(main, "readQr"));
    }

    /** Cancel right after start: the camera that the camera service opens after that is closed, and the thread ends. */
    @Test
    public void cameraOpenedAfterCancelIsReleased() throws Exception {
        MainActivity main = launchHome();
        QrCamera.install();
        grantCamera(true);
        main.scanQr("descriptor");
        idle();
        tap(main, "readQr");
        CameraSession camera = main.qrScanner;
        // The camera service's answer is held back, so cancel happens while the open is still
        // pending; assertReleased then checks that the late device is closed.
        Runnable opened = openLater(camera.textureView, camera.handler);
        tap(main, "cancel");
        assertReleased(camera.handler, opened);
    }
}
