/*
 * Drives the firmware wizard through transfers to a BIT device under Robolectric: guide opens the
 * wizard, chooses the Lanlenix BIT entry and picks an image, then chooseFolder hands it a folder
 * grant. The simulated device in storage accepts or rejects the image, counts the chunks it asked
 * for and keeps what it received. Tests wait for ended before checking screen and errorCode.
 */
package io.lanlenix.mirror;

import android.content.DialogInterface;
import android.os.Looper;
import android.provider.DocumentsContract;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirmwareBitTransferTest extends FirmwareTestBase {
    DeviceFirmwareActivity guide(byte[] image) throws Exception {
        DeviceFirmwareActivity wizard = wizard(null);
        choose(wizard, "Lanlenix BIT");
        pick(wizard, "acme_bit_v2.0.1.bin", image);
        return wizard;
    }

    static boolean ended(DeviceFirmwareActivity wizard) { return wizard.screen.equals("success") || wizard.screen.equals("error"); }

    @Test
    public void transferRunsToSuccessWithTheChunksTheDeviceAskedFor() throws Exception {
        byte[] image = sample(140_000);
        DeviceFirmwareActivity wizard = guide(image);
        storage.startDevice(false);
        chooseFolder(wizard, FwBitFolder.treeUri("Lanlenix"));
        List<String> screens = new ArrayList<>(List.of(wizard.screen));
        // The looper is stepped one task at a time instead of through await so every screen on the
        // way is caught; idle turns sleep 5 ms for background work, and after 30 seconds the loop
        // gives up and the list check fails.
        for (long end = System.currentTimeMillis() + 30_000; !ended(wizard) && System.currentTimeMillis() < end; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            if (!wizard.screen.equals(screens.get(screens.size() - 1))) screens.add(wizard.screen);
        }
        assertEquals(Arrays.asList("waiting", "sending", "finishing", "success"), screens);
        assertEquals(2, storage.chunksRequested);
        // The device got the image byte for byte, in order.
        assertArrayEquals(image, storage.received.toByteArray());
    }

    @Test
    public void rejectedTransferShowsItsError() throws Exception {
        DeviceFirmwareActivity wizard = guide(sample(2048));
        // Started with true, the device turns the image down, which the wizard reports as
        // BIT_REJECTED.
        storage.startDevice(true);
        chooseFolder(wizard, FwBitFolder.treeUri("Lanlenix"));
        await(() -> ended(wizard));
        assertEquals("BIT_REJECTED", wizard.errorCode);
        assertTrue(shows(wizard, "deviceRejected"));
    }

    @Test
    public void stopConfirmsAndCancelsWhileASecondTransferIsBusy() throws Exception {
        DeviceFirmwareActivity first = guide(sample(2048));
        chooseFolder(first, FwBitFolder.treeUri("Lanlenix"));
        // The first transfer is still under way when the second starts, so the second ends on
        // deviceBusyError and the first stays open for the cancel.
        DeviceFirmwareActivity second = guide(sample(2048));
        chooseFolder(second, FwBitFolder.treeUri("Lanlenix"));
        await(() -> ended(second));
        assertTrue(shows(second, "deviceBusyError"));
        tap(first, "cancel");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One looper task after the confirmation, the wizard shows stopping; the transfer then
        // winds down to CANCELLED.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("stopping", first.screen);
        await(() -> ended(first));
        assertEquals("CANCELLED", first.errorCode);
    }

    @Test
    public void folderGrantMustBeTheLanlenixFolderOfAMountedRemovableVolume() throws Exception {
        DeviceFirmwareActivity wizard = guide(sample(2048));
        // Each pair is a grant and its expected error: Lanlenix on the primary volume, another
        // folder on the expected volume, and an absent volume; fwRetry readies the same wizard for
        // the next grant.
        String[][] grants = {{"primary:Lanlenix", "BIT_FOLDER"}, {FwBitFolder.UUID + ":Other", "BIT_FOLDER"}, {"EEEE-0000:Lanlenix", "BIT_VOLUME_ABSENT"}};
        for (String[] grant : grants) {
            chooseFolder(wizard, DocumentsContract.buildTreeDocumentUri(FwBitFolder.AUTHORITY, grant[0]));
            await(() -> ended(wizard));
            assertEquals(grant[1], wizard.errorCode);
            tap(wizard, "fwRetry");
        }
        storage.startDevice(false);
        chooseFolder(wizard, FwBitFolder.treeUri(""));
        await(() -> ended(wizard));
        assertEquals("success", wizard.screen);
    }
}
