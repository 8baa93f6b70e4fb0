/*
 * Once the step dialog is shown, swaps its positive button's click handler for
 * an ActionClickListener of type 1, which is given the activity, the number field and the dialog.
 * This is done in onShow because AlertDialog buttons can only be fetched after the dialog is
 * shown.
 */
package app.nfc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import io.lanlenix.mirror.PolicyCompareActivity;

public final class StepDialogShowListener
implements DialogInterface.OnShowListener {
    public final PolicyCompareActivity activity;
    public final AlertDialog dialog;
    public final EditText input;

    public StepDialogShowListener(PolicyCompareActivity policyCompareActivity, AlertDialog alertDialog, EditText editText) {
        this.activity = policyCompareActivity;
        this.dialog = alertDialog;
        this.input = editText;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = this.dialog;
        // The positive button validates the input itself instead of closing the dialog directly
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener(this.activity, this.input, alertDialog, 1));
    }
}
