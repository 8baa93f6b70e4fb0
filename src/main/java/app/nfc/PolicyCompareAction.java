/*
 * Runs one of eleven UI actions on a PolicyCompareActivity, chosen by the integer given at
 * construction, so one Runnable class can serve many buttons and callbacks. Most cases restart or
 * stop scanning, or reset the activity's SigningRequest state. That reset always clears value,
 * connection and step together, plus the error text, before the UI is refreshed or a new scan
 * starts. Case 2 builds the step picker dialog: an NfcTask draws the preview, RefreshTextWatcher
 * reruns it on each edit, and StepDialogShowListener takes over the positive button.
 */
package app.nfc;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.lanlenix.mirror.PolicyCompareActivity;

public final class PolicyCompareAction
implements Runnable {
    public final PolicyCompareActivity activity;
    public final int action;

    public PolicyCompareAction(PolicyCompareActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Any code outside 0 to 10 falls through to the final startScanning(false) call.
        if (action == 0) {
            this.activity.startScanning(true);
            return;
        }
        if (action == 1) {
            // The flag passed to startScanning is true only while state.value is still null.
            this.activity.startScanning(this.activity.state.value == null);
            return;
        }
        if (action == 2) {
            // Step picker: a two-digit number field with a live preview line below it
            PolicyCompareActivity activity = this.activity;
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(activity.dp(24.0f), activity.dp(12.0f), activity.dp(24.0f), activity.dp(8.0f));
            layout.addView(activity.createLabel(PolicyCompareActivity.text(activity, "stepHelp"), 16, activity.mutedColor));
            EditText input = new EditText(activity);
            input.setTextSize(22.0f);
            input.setTextColor(activity.textColor);
            input.setSingleLine(true);
            // TYPE_CLASS_NUMBER gives a numeric keypad, and the length filter caps entry at two
            // characters, so up to 99 can be typed; the field itself does not check the 1 to 67
            // range shown in the hint.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
            input.setHint("1\u201367");
            input.setContentDescription(PolicyCompareActivity.text(activity, "step"));
            SigningRequest signingRequest = activity.state;
            // A step of zero or less leaves the field empty, so the hint shows instead of a 0.
            if (signingRequest.networkCode() > 0) {
                input.setText(String.valueOf(signingRequest.networkCode()));
            }
            layout.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView preview = activity.createLabel("", 17, activity.textColor);
            preview.setPadding(0, activity.dp(12.0f), 0, activity.dp(8.0f));
            layout.addView(preview);
            // Running the task once here fills the preview before any typing; after that, the
            // watcher reruns it on every text change.
            NfcTask onChange = new NfcTask(activity, input, preview, 13);
            input.addTextChangedListener(new RefreshTextWatcher(onChange));
            onChange.run();
            // The positive button gets a null listener here because its click handler is replaced
            // once the dialog is shown; the neutral button is handled by DialogClickListener in
            // mode 1.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(PolicyCompareActivity.text(activity, "chooseStep")).setView(layout)
                    .setPositiveButton(PolicyCompareActivity.text(activity, "useStep"), null)
                    .setNegativeButton(PolicyCompareActivity.text(activity, "back"), null)
                    .setNeutralButton(PolicyCompareActivity.text(activity, "clearStep"), new DialogClickListener(activity, 1)).create();
            // AlertDialog buttons can only be fetched after the dialog is shown, so the positive
            // click handler is attached from the show listener.
            dialog.setOnShowListener(new StepDialogShowListener(activity, dialog, input));
            dialog.show();
            return;
        }
        if (action == 3) {
            this.activity.onBackPressed();
            return;
        }
        if (action == 4) {
            this.activity.stopScanner();
            // After scanning stops, this clears the captured value, the connection, the step and
            // any error text, so refreshUi draws an empty state.
            SigningRequest signingRequest = this.activity.state;
            signingRequest.value = null;
            signingRequest.connection = null;
            signingRequest.step = 0;
            this.activity.errorMessage = "";
            this.activity.refreshUi();
            return;
        }
        if (action == 5) {
            this.activity.finish();
            return;
        }
        if (action == 6) {
            CameraController cameraController = this.activity.scanner;
            if (cameraController == null) return;
            // Posting to the controller's handler runs the camera task on that handler's thread;
            // nothing happens when no scanner exists.
            cameraController.handler.post(new PolicyCameraTask(cameraController, 0));
            return;
        }
        if (action == 7) {
            this.activity.stopScanner();
            this.activity.refreshUi();
            return;
        }
        if (action == 8) {
            this.activity.startScanning(true);
            return;
        }
        if (action == 9) {
            this.activity.startScanning(false);
            return;
        }
        if (action == 10) {
            // This is the same reset as case 4, but without stopping scanning first; it then
            // starts a scan with true.
            SigningRequest signingRequest = this.activity.state;
            signingRequest.value = null;
            signingRequest.connection = null;
            signingRequest.step = 0;
            this.activity.errorMessage = "";
            this.activity.startScanning(true);
            return;
        }
        this.activity.startScanning(false);
    }
}
