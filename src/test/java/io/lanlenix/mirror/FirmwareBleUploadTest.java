/*
 * Drives the firmware send from MainActivity's fw-ready screen against a fake advertising device.
 * It checks the path from the permission request through the Bluetooth enable request and the
 * location check to the upload, and also the cancel and timeout endings. ready stores an image in
 * the shared FirmwareUploader and hands its ticket to onActivityResult as the wizard would. send
 * grants everything, turns the adapter and location on and taps the send action. UI work runs on
 * the main looper and the transfer on the session's worker looper, so waits idle both, and
 * timeouts are reached by advancing the worker's clock.
 */
package io.lanlenix.mirror;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import app.nfc.FirmwareUploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirmwareBleUploadTest extends FirmwareTestBase {
    /**
     * Granted together in send and in the permission answer of the first test, whose result array
     * has one entry per permission, so the two must stay the same length.
     */
    static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /** MainActivity on fw-ready with the image handed off by the wizard. */
    static MainActivity ready(byte[] bytes) throws Exception {
        MainActivity main = launchHome();
        String ticket = FirmwareUploader.defaultUploader.loadFirmware(image(bytes));
        // Request code 61 is the one the wizard is started with; the ticket must be the one
        // loadFirmware just returned, or the screen shows the handoff error instead of fw-ready.
        main.onActivityResult(61, Activity.RESULT_OK, new Intent().putExtra(TICKET, ticket));
        idle();
        return main;
    }

    static LocationManager location() { return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class); }

    /** Grants everything, then sends; returns the controller's worker looper. */
    static Looper send(MainActivity main) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(location()).setLocationEnabled(true);
        tap(main, "fwReadyAction");
        // Robolectric does not run this looper by itself, so callers pass it to await or advance
        // it with idleFor.
        return main.scanSession.workerThread.getLooper();
    }

    @Test
    public void sendAsksForPermissionsBluetoothAndLocationThenUploads() throws Exception {
        byte[] bytes = sample(4000);
        MainActivity main = ready(bytes);
        FwOriginalDevice original = FwOriginalDevice.advertise("00:11:22:33:44:55", false);
        // Bluetooth and location start off so that one tap walks each start check in turn.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(location()).setLocationEnabled(false);
        tap(main, "fwReadyAction");
        assertEquals(12, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        main.onRequestPermissionsResult(12, PERMISSIONS, new int[] {0, 0, 0, 0});
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(21, enable.requestCode);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
        idle();
        // Permissions and the Bluetooth switch are now satisfied but location is still off, so the
        // start stops here.
        assertEquals("BLE_LOCATION_DISABLED", main.errorCode);
        tap(main, "fwRetry");
        Looper worker = send(main);
        await(() -> original.poweredOff, worker);
        // Advances the worker's clock 200 ms so steps it scheduled after the device powered off
        // run before the success screen is awaited.
        shadowOf(worker).idleFor(Duration.ofMillis(200));
        await(() -> main.screen.equals("fw-success"));
        assertArrayEquals(bytes, original.received.toByteArray());
    }

    @Test
    public void cancelConfirmsAndReturnsHome() throws Exception {
        MainActivity main = ready(sample(4000));
        FwOriginalDevice.advertise("00:11:22:33:44:56", true);
        Looper worker = send(main);
        await(() -> main.screen.equals("fw-pairing"), worker);
        tap(main, "cancel");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("home", main.screen);
    }

    @Test
    public void deviceThatNeverAnswersEndsInTheStartTimeout() throws Exception {
        MainActivity main = ready(sample(4000));
        FwOriginalDevice.advertise("00:11:22:33:44:57", true);
        Looper worker = send(main);
        await(() -> main.screen.equals("fw-pairing"), worker);
        // 91 seconds of worker time with no reply must be enough to pass the start timeout.
        shadowOf(worker).idleFor(Duration.ofSeconds(91));
        await(() -> main.screen.equals("fw-error"));
        assertEquals("BLE_START_TIMEOUT", main.errorCode);
    }
}
