/*
 * Checks the policy compare screen's failure paths. When the camera cannot open, the scanner ends
 * up null and the camera error is shown. When a ResultDispatcher runs with empty or over-long
 * text, the scan is marked invalid and no value is stored. When a dispatcher carries a generation
 * older than the activity's current one, it changes nothing.
 */
package io.lanlenix.mirror;

import app.nfc.ResultDispatcher;
import app.policy.PolicyHolder;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The policy screen's error paths: camera failure, and scanned texts it refuses or drops. */
public class PolicyCompareRulesTest extends QrScanBase {
    @Test
    public void cameraFailureShowsTheCameraError() {
        PolicyCompareActivity activity = Robolectric.buildActivity(PolicyCompareActivity.class).setup().get();
        grantCamera(true);
        // No camera is installed, so opening it fails.
        click(screen(activity), PolicyCompareActivity.text(activity, "scanDevice"));
        // Supplying the surface is what starts the open attempt. Settle then runs the camera and
        // UI threads until the failure has reached the activity and the scanner has been dropped.
        QrCamera.surfaceReady(activity.scanner.textureView);
        settle(activity.scanner.handler);
        assertNull(activity.scanner);
        assertEquals(PolicyCompareActivity.text(activity, "cameraError"), activity.errorMessage);
    }

    @Test
    public void emptyOrOverLongTextIsInvalidAndOldScansAreDropped() {
        PolicyCompareActivity activity = Robolectric.buildActivity(PolicyCompareActivity.class).setup().get();
        String invalid = PolicyCompareActivity.text(activity, "invalidQr");
        // 513 two-byte characters are 1026 UTF-8 bytes.
        for (String text : new String[]{"", "é".repeat(513)}) {
            // The message is reset before each text, so the assertion proves that this text set it
            // and not the previous loop pass.
            activity.errorMessage = "";
            // Using the current generation makes the result count as fresh, so only the text
            // itself decides whether it is refused.
            int generation = activity.scanGeneration;
            new ResultDispatcher(new PolicyHolder(activity, generation, null, null), generation, text, 2).run();
            assertEquals(invalid, activity.errorMessage);
            assertNull(activity.state.value);
        }
        // A generation one below the current one stands for a scan that started before the latest
        // one. Even a valid text from it must leave state.value null.
        int old = activity.scanGeneration - 1;
        new ResultDispatcher(new PolicyHolder(activity, old, null, null), old, "SIGHASH_ALL", 2).run();
        assertNull(activity.state.value);
    }
}
