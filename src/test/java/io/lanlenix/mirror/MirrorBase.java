package io.lanlenix.mirror;

import android.bluetooth.BluetoothAdapter;

import app.nfc.CameraSession;

import java.time.Duration;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A phone with Bluetooth on and the mirror permissions granted; the desktop is MirrorDesktop. */
@Config(shadows = {MirrorDesktop.Radio.class, MirrorDesktop.Air.class, QrCamera.Frame.class})
public abstract class MirrorBase extends QrScanBase {
    static final String[] PERMISSIONS = {"android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT"};

    static ShadowBluetoothAdapter bluetooth() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    /** Home, then "make visible" with everything in place: the "visible" screen. */
    static MainActivity visible() {
        bluetooth().setEnabled(true);
        bluetooth().setIsMultipleAdvertisementSupported(true);
        BluetoothAdapter.getDefaultAdapter().setName("Pixel 9");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        MainActivity activity = launchHome();
        tap(activity, "makeVisible");
        settle(activity);
        assertEquals("visible", activity.screen);
        return activity;
    }

    /** Runs the UI, session and BLE threads until they are idle. */
    static void settle(MainActivity activity) {
        for (int round = 0; round < 4; round++) {
            idle();
            MirrorDesktop.idle(activity.controller.worker.getLooper());
            if (activity.controller.transport != null) MirrorDesktop.idle(activity.controller.transport.bleThread.getLooper());
        }
        idle();
    }

    static void wait(MainActivity activity, int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        settle(activity);
    }

    /** The PIN the phone shows, as the user types it on the desktop. */
    static String pin(MainActivity activity) {
        return activity.errorCode;
    }

    /** A desktop that has read the hello and sent its key. */
    static MirrorDesktop greeted(MainActivity activity, int mtu) throws Exception {
        MirrorDesktop desktop = new MirrorDesktop(activity, "AA:BB:CC:DD:EE:01");
        desktop.subscribe(mtu);
        desktop.hello();
        return desktop;
    }

    /** From the "visible" screen: greeted, the PIN proven, the QR read and the ready frame confirmed. */
    static MirrorDesktop paired(MainActivity activity) throws Exception {
        MirrorDesktop desktop = greeted(activity, 185);
        desktop.pin(pin(activity));
        scan(activity, desktop.qr());
        desktop.confirm();
        return desktop;
    }

    /** On the "qr" screen: "read QR", then the camera sees the code. */
    static void scan(MainActivity activity, String text) throws Exception {
        QrCamera.install();
        grantCamera(true);
        tap(activity, "readQr");
        show(activity, text);
    }

    /** The camera of the "read QR" screen opens and sees the code. */
    static void show(MainActivity activity, String text) throws Exception {
        CameraSession camera = activity.qrScanner;
        QrCamera.surfaceReady(camera.textureView);
        settle(camera.handler);
        QrCamera.show(camera.imageReader, text);
        settle(camera.handler);
        settle(activity);
    }

    static void assertError(MainActivity activity, String code) {
        assertEquals("error", activity.screen);
        assertEquals(code, activity.errorCode);
    }
}
