/*
 * Checks the step picker dialog of the policy compare screen. A typed step inside 1 to 67 is kept
 * in state.step and shown with its name, and the dialog reopens holding that value. Entries
 * outside the range leave the dialog open with an error, and the neutral button clears the step to
 * 0.
 */
package io.lanlenix.mirror;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 8 job 2: the step picker keeps a step from 1 to 67, refuses 0 and 68, and clears. */
public class PolicyStepPickerTest extends MainUiBase {
    @Test
    public void keepsStepsInRangeWithTheirNameAndClears() {
        PolicyCompareActivity activity = Robolectric.buildActivity(PolicyCompareActivity.class).setup().get();
        // Step 13's expected label is built from the same text keys the activity uses: the origin
        // path name, then the participant name followed by 2.
        String origin = PolicyCompareActivity.text(activity, "origin_path") + " · "
                + PolicyCompareActivity.text(activity, "participant") + " 2";
        click(screen(activity), PolicyCompareActivity.text(activity, "chooseStep"));
        AlertDialog picker = dialog();
        EditText input = first(dialogView(), EditText.class);
        input.setText("13");
        // The step's name already shows in the dialog while typing, before the entry is confirmed.
        assertNotNull(find(dialogView(), origin));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // An accepted step closes the dialog; idle first runs the posted UI work so the state can
        // be checked.
        assertFalse(picker.isShowing());
        assertEquals(13, activity.state.step);
        assertNotNull(find(screen(activity), "13 · " + origin));

        click(screen(activity), PolicyCompareActivity.text(activity, "chooseStep"));
        picker = dialog();
        input = first(dialogView(), EditText.class);
        assertEquals("13", input.getText().toString());
        // 0 and 68 sit just outside 1 to 67. Each must set the stepRange error on the field, keep
        // the dialog open and leave the kept step at 13.
        for (String refused : new String[]{"0", "68"}) {
            input.setText(refused);
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(PolicyCompareActivity.text(activity, "stepRange"), String.valueOf(input.getError()));
            assertTrue(picker.isShowing());
            assertEquals(13, activity.state.step);
        }
        // The neutral button clears the choice, which then reads as step 0.
        picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, activity.state.step);
    }
}
