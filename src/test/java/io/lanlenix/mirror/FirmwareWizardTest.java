/*
 * Walks DeviceFirmwareActivity's screens as a user does: the model choice, the file pick with its
 * checks and its cancel, and the diagnostic and companion link offered after a failure. Each test
 * launches the wizard with no intent and moves through it with the FirmwareTestBase helpers. A
 * file read runs on the wizard's own thread and is joined before the screen is checked.
 */
package io.lanlenix.mirror;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirmwareWizardTest extends FirmwareTestBase {
    @Test
    public void startsOnTheModelChoice() {
        DeviceFirmwareActivity wizard = wizard(null);
        assertTrue(shows(wizard, "deviceChoose"));
        assertTrue(find(screen(wizard), "Lanlenix Original") != null);
        assertTrue(find(screen(wizard), "Lanlenix BIT") != null);
    }

    @Test
    public void fileStepChecksTheFileAndCancelsTheRead() throws Exception {
        DeviceFirmwareActivity wizard = wizard(null);
        choose(wizard, "Lanlenix BIT");
        // A BIT file under the BIT model passes and moves to the folder guide.
        pick(wizard, "acme_bit_v2.0.1.bin", sample(4096));
        assertEquals("guide", wizard.screen);
        assertTrue(shows(wizard, "deviceChooseFolder"));
        tap(wizard, "deviceChangeFile");
        pick(wizard, "acme_original_v1.2.3.bin", sample(4096));
        assertTrue(shows(wizard, "deviceWrongModel"));
        tap(wizard, "deviceChangeFile");
        // 1000 bytes is below the accepted size even though the name is right.
        pick(wizard, "acme_bit_v2.0.1.bin", sample(1000));
        assertTrue(shows(wizard, "deviceSizeError"));
        tap(wizard, "deviceChangeFile");
        // The read is left running so the reading screen can be cancelled before it ends.
        Thread reader = startPick(wizard, "acme_bit_v2.0.1.bin", sample(4096));
        assertTrue(shows(wizard, "deviceReading"));
        tap(wizard, "cancel");
        reader.join();
        idle();
        assertEquals("source", wizard.screen);
        // Cancelling drops any partly read file and returns to the source step.
        assertNull(wizard.firmwareFile);
    }

    @Test
    public void savesTheDiagnosticAndOpensTheCompanionLink() throws Exception {
        DeviceFirmwareActivity wizard = wizard(null);
        choose(wizard, "Lanlenix BIT");
        // An Original file under the BIT model fails, and that failure is what the diagnostic then
        // records.
        pick(wizard, "acme_original_v1.2.3.bin", sample(4096));
        tap(wizard, "diagnostic");
        Intent save = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        Uri target = Uri.parse("content://fw-test/diagnostic.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(wizard.getContentResolver()).registerOutputStream(target, written);
        shadowOf(wizard).receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
        assertTrue(written.toString().startsWith("Lanlenix Mirror"));
        assertTrue(written.toString().contains("local-failed LOCAL_FIRMWARE_MODEL"));
        assertEquals(wizard.localize("deviceDiagnosticSaved"), ShadowToast.getTextOfLatestToast());

        tap(wizard, "deviceChangeFile");
        tap(wizard, "deviceDownload");
        assertEquals("https://examplecorp.example/app/#companion", shadowOf(wizard).getNextStartedActivity().getDataString());
        // Makes Robolectric refuse activities that nothing resolves, so the second download tap
        // cannot open a browser and shows the browser error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(wizard, "deviceDownload");
        assertTrue(shows(wizard, "deviceBrowserError"));
    }
}
