/*
 * Tests the rules behind the main screen's jobs. A loaded firmware image can be swapped and is
 * dropped after thirty idle minutes, and a refused permission or Bluetooth switch ends in the
 * Bluetooth error. Help dialogs appear only for some error states, a pending empty-card review is
 * answered false when the state moves on, and back closes the terms before it leaves.
 * returnFromWizard answers request 61 itself with a ticket from the shared FirmwareUploader, and
 * image builds buffers without reading a file.
 */
package io.lanlenix.mirror;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.nfc.FirmwareBuffer;
import app.nfc.FirmwareUploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the main screen's jobs rest on: firmware handoff, start checks, state changes and back. */
public class MainUiRulesTest extends MainUiBase {
    static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void aLoadedFileCanBeChangedAndIsDroppedWhenUnusedForThirtyMinutes() throws Exception {
        MainActivity activity = launchHome();
        FirmwareBuffer first = image("acme_original_v1.2.3.bin");
        tap(activity, "homeUpdateTitle");
        // Tapping the update card starts the wizard, which returnFromWizard answers with the
        // ticket for the first image.
        returnFromWizard(activity, FirmwareUploader.defaultUploader.loadFirmware(first));
        assertEquals("fw-ready", activity.screen);

        tap(activity, "deviceChangeFile");
        // Changing file empties the image that was loaded.
        assertEquals(0, first.size());
        FirmwareBuffer second = image("acme_original_v1.2.4.bin");
        // The wizard is started again, this time told the model is original.
        assertEquals("original", returnFromWizard(activity, FirmwareUploader.defaultUploader.loadFirmware(second)).getStringExtra("model"));
        assertSame(second, activity.firmwareSession);
        assertNotNull(find(screen(activity), "acme_original_v1.2.4.bin"));
        // Thirty minutes on the main looper with no use send the screen home and empty the image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals("home", activity.screen);
        assertEquals(0, second.size());
    }

    @Test
    public void refusedBluetoothPermissionOrSwitchShowsTheBluetoothError() {
        MainActivity activity = launchHome();
        tap(activity, "makeVisible");
        // Request code 10 is the visibility permission request, and both answers are denied.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(10, MirrorBase.PERMISSIONS, new int[]{DENIED, DENIED});
        idle();
        assertEquals("error", activity.screen);
        assertTrue(shows(activity, "bluetoothEnable"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MirrorBase.PERMISSIONS);
        // Permissions are now granted but the adapter is off, so the tap asks to enable Bluetooth
        // with code 20.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.state("home", "homeBody", null);
        idle();
        tap(activity, "makeVisible");
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(20, enable.requestCode);
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("error", activity.screen);
        assertTrue(shows(activity, "bluetoothEnable"));
    }

    @Test
    public void stateChangesOfferHelpOnlyForRealErrorsAndSettleAnOpenCardReview() {
        MainActivity activity = launchHome();
        // NFC_ACTIVE_DAMAGED is shown on the screen without a help dialog.
        activity.state("error", "nfcActiveDamaged", "NFC_ACTIVE_DAMAGED");
        idle();
        assertTrue(shows(activity, "nfcActiveDamaged"));
        assertNull(dialog());
        // An operation-error with NFC_IO opens a dialog whose text starts with the NFC help.
        activity.state("operation-error", "nfcError", "NFC_IO");
        idle();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(activity.localize("nfcHelp")));

        CompletableFuture<Boolean> review = new CompletableFuture<>();
        activity.confirmEmptyCard(review);
        idle();
        assertTrue(shows(activity, "nfcEraseConsent"));
        // Going home while the empty-card review is open completes its future with false.
        activity.state("home", "homeBody", null);
        idle();
        assertEquals(Boolean.FALSE, review.getNow(null));
    }

    @Test
    public void backClosesTermsToHomeAndLeavesFromHome() {
        MainActivity activity = launchHome();
        menu(activity, activity.localize("terms"));
        // Back from the terms returns home without finishing; a second back then leaves.
        activity.onBackPressed();
        idle();
        assertTrue(shows(activity, "homeTitle"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Answers the firmware wizard that the screen started with the ticket it hands back. */
    static Intent returnFromWizard(MainActivity activity, String ticket) {
        // The wizard start is posted from the session thread, so that thread is idled before the
        // started activity can be read.
        idleSession(activity);
        ShadowActivity.IntentForResult wizard = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(61, wizard.requestCode);
        shadowOf(activity).receiveResult(wizard.intent, Activity.RESULT_OK, new Intent().putExtra(TICKET, ticket));
        idle();
        return wizard.intent;
    }

    /** A firmware image whose label is its SHA-256, as the file import makes it. */
    static FirmwareBuffer image(String name) throws Exception {
        byte[] data = new byte[2048];
        // Bytes depend only on position and name length, and both names used here have 24
        // characters, so their data match; for example byte 1 is 31 + 24 = 55.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + name.length());
        return new FirmwareBuffer(name, sha256(data), data);
    }
}
