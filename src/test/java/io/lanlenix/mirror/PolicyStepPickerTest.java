package io.lanlenix.mirror;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 8 job 2: the step picker keeps a step from 1 to 67, refuses 0 and 68, and clears. */
public class PolicyStepPickerTest extends MainUiBase {
    static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void keepsStepsInRangeWithTheirNameAndClears() {
        PolicyCompareActivity activity = Robolectric.buildActivity(PolicyCompareActivity.class).setup().get();
        String origin = PolicyCompareActivity.text(activity, "origin_path") + " · "
                + PolicyCompareActivity.text(activity, "participant") + " 2";
        click(activity.getWindow().getDecorView(), PolicyCompareActivity.text(activity, "chooseStep"));
        AlertDialog picker = dialog();
        EditText input = field(dialogView());
        input.setText("13");
        assertNotNull(find(dialogView(), origin));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(picker.isShowing());
        assertEquals(13, activity.state.step);
        assertNotNull(find(activity.getWindow().getDecorView(), "13 · " + origin));

        click(activity.getWindow().getDecorView(), PolicyCompareActivity.text(activity, "chooseStep"));
        picker = dialog();
        input = field(dialogView());
        assertEquals("13", input.getText().toString());
        for (String refused : new String[]{"0", "68"}) {
            input.setText(refused);
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(PolicyCompareActivity.text(activity, "stepRange"), String.valueOf(input.getError()));
            assertTrue(picker.isShowing());
            assertEquals(13, activity.state.step);
        }
        picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, activity.state.step);
    }
}
