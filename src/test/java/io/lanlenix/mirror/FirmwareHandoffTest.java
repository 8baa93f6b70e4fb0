/*
 * Covers how a checked image travels from the firmware wizard back to MainActivity: the image is
 * stored in the shared FirmwareUploader under a ticket, and MainActivity claims it only with the
 * current, unexpired ticket. A wrong or stale ticket ends in LOCAL_FIRMWARE_HANDOFF and releases
 * the stored image. A FirmwareCheckTask posted for a ticket releases the image only while that
 * ticket is still the current one.
 */
package io.lanlenix.mirror;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import app.nfc.FirmwareCheckTask;
import app.nfc.FirmwareUploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirmwareHandoffTest extends FirmwareTestBase {
    @Test
    public void mainActivityClaimsTheOriginalFileFromTheWizard() throws Exception {
        MainActivity main = launchHome();
        tap(main, "homeUpdateTitle");
        // The wizard is launched from the session thread, so that thread is idled before the
        // started activity can be read.
        idleSession(main);
        Intent launch = shadowOf(main).getNextStartedActivityForResult().intent;
        DeviceFirmwareActivity wizard = wizard(launch);
        // Set so the wizard's result is recorded for MainActivity; the test then forwards it by
        // hand.
        shadowOf(wizard).setCallingActivity(new ComponentName(main, MainActivity.class));
        choose(wizard, "Lanlenix Original");
        pick(wizard, "acme_original_v1.2.3.bin", sample(4096));
        assertTrue(wizard.isFinishing());
        shadowOf(main).receiveResult(launch, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        idle();
        assertEquals("fw-ready", main.screen);
        // The version shown is taken from the picked file name.
        assertNotNull(find(screen(main), "1.2.3"));
        assertEquals(4096, main.firmwareSession.size());
    }

    @Test
    public void wrongOrStaleTicketShowsTheHandoffError() throws Exception {
        MainActivity main = launchHome();
        FirmwareUploader.defaultUploader.loadFirmware(image(sample(4096)));
        main.onActivityResult(61, Activity.RESULT_OK, new Intent().putExtra(TICKET, "wrong"));
        idle();
        assertEquals("LOCAL_FIRMWARE_HANDOFF", main.errorCode);
        String ticket = (String) FirmwareUploader.defaultUploader.handle;
        // Moves the expiry 30 seconds earlier so the genuine ticket is already stale when it is
        // used.
        FirmwareUploader.defaultUploader.deadline -= 30_000;
        main.onActivityResult(61, Activity.RESULT_OK, new Intent().putExtra(TICKET, ticket));
        idle();
        assertEquals("LOCAL_FIRMWARE_HANDOFF", main.errorCode);
        assertNull(FirmwareUploader.defaultUploader.resource);
    }

    @Test
    public void unclaimedImageIsReleasedOnlyByItsOwnTicketAfterThirtySeconds() throws Exception {
        String old = FirmwareUploader.defaultUploader.loadFirmware(image(sample(2048)));
        // This check for the older ticket fires at 10 s, after a newer image replaced it, and must
        // leave the newer image alone; the newer ticket's own check at 30 s releases it, so it is
        // still held at 29,999 ms and gone 1 ms later.
        new android.os.Handler(Looper.getMainLooper()).postDelayed(new FirmwareCheckTask(old, 1), 10_000);
        String ticket = FirmwareUploader.defaultUploader.loadFirmware(image(sample(4096)));
        new android.os.Handler(Looper.getMainLooper()).postDelayed(new FirmwareCheckTask(ticket, 1), 30_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29_999));
        assertEquals(ticket, FirmwareUploader.defaultUploader.handle);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNull(FirmwareUploader.defaultUploader.handle);
        assertNull(FirmwareUploader.defaultUploader.resource);
    }
}
