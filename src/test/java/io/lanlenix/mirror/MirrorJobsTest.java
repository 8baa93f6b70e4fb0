/*
 * Drives mirroring end to end through the main activity with a simulated desktop. It covers making
 * the phone visible when permissions, Bluetooth or advertising support are missing, pairing
 * through PIN, QR and confirmation, and the ways a session ends. After each step the test calls
 * settle or wait, because the session and Bluetooth work runs on its own loopers and the screen
 * changes only once those queues drain.
 */
package io.lanlenix.mirror;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;

import app.nfc.BleMirrorServer;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4's jobs: make the phone visible, pair with the desktop, end the session. */
public class MirrorJobsTest extends MirrorBase {
    @Test
    public void makeVisibleAsksWhatIsMissingThenShowsPinAndName() {
        bluetooth().setEnabled(false);
        BluetoothAdapter.getDefaultAdapter().setName("Pixel 9");
        MainActivity activity = launchHome();
        tap(activity, "makeVisible");
        // With Bluetooth off and nothing granted, the first tap asks for the permissions under
        // request code 10.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(10, PERMISSIONS, new int[]{0, 0});
        // Granting both leads on to an activity started for result with code 20, which is answered
        // below as though Bluetooth had been switched on.
        assertEquals(20, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        bluetooth().setEnabled(true);
        bluetooth().setIsMultipleAdvertisementSupported(false);
        // Advertising is unsupported at this moment, so the result lands on the not-available
        // screen; once support is enabled, try again reaches the PIN.
        activity.onActivityResult(20, Activity.RESULT_OK, null);
        idle();
        assertTrue(shows(activity, "notAvailable"));
        bluetooth().setIsMultipleAdvertisementSupported(true);
        tap(activity, "tryAgain");
        settle(activity);
        assertTrue(shows(activity, "pinPhone"));
        String pin = pin(activity);
        // The PIN is shown split after its third digit, so 123456 appears as "123 456".
        assertNotNull(find(screen(activity), pin.substring(0, 3) + " " + pin.substring(3)));
        assertNotNull(find(screen(activity), "-vaultmirror-"));
        // While visible, the adapter is renamed, and the advertisement carries the mirror service
        // UUID with the device name in the scan response.
        assertEquals("-vaultmirror-", BluetoothAdapter.getDefaultAdapter().getName());
        assertTrue(MirrorDesktop.Air.data.getServiceUuids().contains(new ParcelUuid(BleMirrorServer.SERVICE_UUID)));
        assertTrue(MirrorDesktop.Air.scanResponse.getIncludeDeviceName());
    }

    @Test
    public void pairingTakesThePinTheQrAndTheConfirmation() throws Exception {
        MainActivity activity = visible();
        MirrorDesktop desktop = greeted(activity, 185);
        String pin = pin(activity);
        // The guess always differs from the real PIN: 000001 when the PIN is 000000, otherwise
        // 000000. It is refused, counted once, and the phone stays visible.
        assertFalse(desktop.pin(pin.equals("000000") ? "000001" : "000000"));
        assertEquals(1, activity.controller.pairing.retryCount);
        assertEquals("visible", activity.screen);
        assertTrue(desktop.pin(pin));
        assertTrue(shows(activity, "qrPair"));
        scan(activity, desktop.qr());
        desktop.pump();
        assertEquals("connecting", activity.screen);
        desktop.confirm();
        assertTrue(shows(activity, "readyTitle"));
        assertEquals(4, activity.controller.pairing.state);
        desktop.send(new JSONObject().put("type", "close"));
        settle(activity);
        assertEquals("home", activity.screen);
    }

    @Test
    public void backDropTimerAndDisconnectEndTheSession() throws Exception {
        MainActivity activity = visible();
        activity.onBackPressed();
        settle(activity);
        assertEquals("home", activity.screen);
        // Leaving the visible screen restores the adapter's earlier name, as does each later way
        // out.
        assertEquals("Pixel 9", BluetoothAdapter.getDefaultAdapter().getName());

        tap(activity, "makeVisible");
        settle(activity);
        greeted(activity, 23).disconnect();
        assertError(activity, "MIRROR_DISCONNECTED");
        assertTrue(shows(activity, "connectionError"));
        assertEquals("Pixel 9", BluetoothAdapter.getDefaultAdapter().getName());
        tap(activity, "close");
        settle(activity);
        assertEquals("home", activity.screen);

        tap(activity, "makeVisible");
        settle(activity);
        // After 121 seconds with no desktop, the visible state ends in a timeout.
        wait(activity, 121);
        assertError(activity, "MIRROR_VISIBLE_TIMEOUT");
        tap(activity, "tryAgain");
        settle(activity);
        tap(activity, "disconnect");
        settle(activity);
        assertEquals("home", activity.screen);
        assertEquals("Pixel 9", BluetoothAdapter.getDefaultAdapter().getName());
    }
}
