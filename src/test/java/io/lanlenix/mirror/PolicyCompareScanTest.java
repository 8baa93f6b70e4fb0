/*
 * Drives the policy compare screen in Robolectric with the shadowed camera frame. The home card
 * starts the activity, and each scan call clicks a button, hands the camera its surface, shows a
 * QR text to the image reader and waits until the controller is released. Two equal scans must
 * show a match, a checked icon and the step the text names; two different ones must show a
 * mismatch. Another test checks that a camera answering after back is pressed is still closed.
 */
package io.lanlenix.mirror;

import android.content.Intent;

import app.nfc.CameraController;
import app.nfc.CheckIconView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8 job 1: the home "offline" card opens the policy compare screen, which compares two scans. */
@Config(shadows = QrCamera.Frame.class)
public class PolicyCompareScanTest extends QrScanBase {
    static String text(PolicyCompareActivity activity, String key) {
        return PolicyCompareActivity.text(activity, key);
    }

    /**
     * The order matters. The click creates activity.scanner, surfaceReady starts its camera, and
     * the frame is shown only after settle has run that open. A null scanner at the end shows the
     * activity drops the controller once a code is read.
     */
    static void scan(PolicyCompareActivity activity, String button, String qr) throws Exception {
        click(screen(activity), text(activity, button));
        CameraController camera = activity.scanner;
        assertNotNull(camera);
        QrCamera.surfaceReady(camera.textureView);
        settle(camera.handler);
        QrCamera.show(camera.imageReader, qr);
        settle(camera.handler);
        assertNull(activity.scanner);
    }

    /**
     * True when find locates a view with this text anywhere in the activity's screen.
     */
    static boolean shows(PolicyCompareActivity activity, String text) {
        return find(screen(activity), text) != null;
    }

    @Test
    public void startsOnItsFirstScreen() {
        PolicyCompareActivity activity = Robolectric.buildActivity(PolicyCompareActivity.class).setup().get();
        assertTrue(shows(activity, text(activity, "offline")));
        assertTrue(shows(activity, text(activity, "scanDevice")));
    }

    @Test
    public void homeCardOpensScreenAndMatchesTwoScans() throws Exception {
        MainActivity main = launchHome();
        click(screen(main), PolicyCompareActivity.text(main, "offline"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PolicyCompareActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the very intent the home screen started, so the test covers
        // what that intent carries.
        PolicyCompareActivity activity = Robolectric.buildActivity(PolicyCompareActivity.class, intent).setup().get();
        grantCamera(true);
        QrCamera.install();

        scan(activity, "scanDevice", "SIGHASH_ALL");
        assertEquals("SIGHASH_ALL", activity.state.value);
        // The same text scanned twice must give a match.
        scan(activity, "scanOther", "SIGHASH_ALL");
        assertTrue(shows(activity, text(activity, "match")));
        assertTrue(first(screen(activity), CheckIconView.class).checked);
        // The field is known from the text: step 4, the signature hash.
        assertTrue(shows(activity, "4 · " + text(activity, "sighash")));

        // Pressing "again" starts a new comparison, so the earlier pair cannot leak into this one.
        // Two different texts must give a mismatch and an unchecked icon.
        scan(activity, "again", "BITCOIN MAINNET");
        scan(activity, "scanOther", "REGTEST");
        assertTrue(shows(activity, text(activity, "mismatch")));
        assertTrue(!first(screen(activity), CheckIconView.class).checked);
    }

    @Test
    public void cameraOpenedAfterBackIsReleased() throws Exception {
        PolicyCompareActivity activity = Robolectric.buildActivity(PolicyCompareActivity.class).setup().get();
        grantCamera(true);
        QrCamera.install();
        click(screen(activity), text(activity, "scanDevice"));
        CameraController camera = activity.scanner;
        // openLater holds back the camera service's answer, so back is pressed while the open is
        // still pending.
        Runnable opened = openLater(camera.textureView, camera.handler);
        activity.onBackPressed();
        // The controller is marked closed at once, before the late answer arrives. assertReleased
        // then delivers that answer and checks that the device is closed and the camera thread
        // ends.
        assertTrue(camera.closed);
        assertReleased(camera.handler, opened);
    }
}
