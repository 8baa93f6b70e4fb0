/*
 * Pairs the phone with a fake desktop through the camera. The PIN is entered first, and the camera
 * permission is granted through request code 11. A QR built with another session id keeps the QR
 * screen and sets MIRROR_QR with the camera error. The desktop's real QR moves the screen to
 * connecting and, once confirmed, sets pairing state 4.
 */
package io.lanlenix.mirror;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5 job 1: the camera reads the desktop's pairing QR; one from another session is refused. */
public class QrPairingScanTest extends MirrorBase {
    @Test
    public void desktopQrPairsAndAForeignOneIsRefused() throws Exception {
        MainActivity activity = visible();
        MirrorDesktop desktop = greeted(activity, 185);
        desktop.pin(pin(activity));
        QrCamera.install();
        tap(activity, "readQr");
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantCamera(true);
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        String sid = desktop.sid;
        // A 32-character session id is swapped in only for qr(), giving a QR the phone must
        // refuse. The real id is restored before the valid scan.
        desktop.sid = "0".repeat(32);
        String foreign = desktop.qr();
        desktop.sid = sid;
        show(activity, foreign);
        assertEquals("qr", activity.screen);
        assertEquals("MIRROR_QR", activity.errorCode);
        assertTrue(shows(activity, "cameraError"));

        tap(activity, "readQr");
        show(activity, desktop.qr());
        // The desktop is pumped before the screen is checked, so its side of the exchange has run.
        desktop.pump();
        assertEquals("connecting", activity.screen);
        desktop.confirm();
        assertEquals(4, activity.controller.pairing.state);
    }
}
