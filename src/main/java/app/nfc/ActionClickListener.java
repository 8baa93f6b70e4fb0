/*
 * Click listener whose type picks the action: 0 toggles the main QR scanner's zoom, 1 validates a
 * step typed into a dialog on the policy comparison screen, and any other value toggles the policy
 * screen's scanner zoom. For the zoom cases, value is a one-element boolean array shared with the
 * caller that keeps the zoom state across clicks, and target is the button whose label changes.
 * For case 1, target is the dialog to dismiss.
 */
package app.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import io.lanlenix.mirror.MainActivity;
import io.lanlenix.mirror.PolicyCompareActivity;

public final class ActionClickListener implements View.OnClickListener {
	public final int type;
	public final Activity activity;
	public final Object value;
	public final KeyEvent.Callback target;

	public ActionClickListener(Activity activity, Object value, KeyEvent.Callback target, int type) {
		this.type = type;
		this.activity = activity;
		this.value = value;
		this.target = target;
	}

	@Override
	public void onClick(View v) {
		switch (type) {
			case 0:
				// Toggle the QR camera zoom and update the button label
				var main = (MainActivity) activity;
				var scanner = main.qrScanner;
				if (scanner != null) {
					// The toggled flag lives in the shared array, so it persists between clicks;
					// set means 2x zoom and cleared means 1x.
					var zoomed = (boolean[]) value;
					zoomed[0] = !zoomed[0];
					var zoom = zoomed[0] ? 2f : 1f;
					// The zoom change is posted to the scanner's own handler instead of running on
					// the click thread.
					scanner.handler.post(new ZoomTask(scanner, zoom, 1));
					((Button) target).setText(main.localize(zoomed[0] ? "qrZoomOff" : "qrZoom"));
				}
				break;
			case 1:
				// Apply the step entered in the dialog, which must lie in 1..67
				var text = (EditText) value;
				Dialog dialog = (AlertDialog) target;
				var compare = (PolicyCompareActivity) activity;
				// Any parse failure or out-of-range entry, e.g. 0 or 68, goes to the catch, which
				// shows the localized stepRange error and leaves the dialog open.
				try {
					var step = Integer.parseInt(text.getText().toString());
					if (step < 1 || step > 67) throw new IllegalArgumentException();
					var request = compare.state;
					if (step < 0 || step > 67) throw new IllegalArgumentException("STEP");
					// The step is stored before the dialog closes, and the error message is
					// cleared so refreshUi does not redraw a stale error.
					request.step = step;
					dialog.dismiss();
					compare.errorMessage = "";
					compare.refreshUi();
				} catch (Exception ignored) {
					text.setError(PolicyCompareActivity.text(compare, "stepRange"));
				}
				break;
			default:
				var policy = (PolicyCompareActivity) activity;
				var policyScanner = policy.scanner;
				// With no active scanner the click does nothing, so the flag and the label stay
				// unchanged.
				if (policyScanner != null) {
					var policyZoomed = (boolean[]) value;
					policyZoomed[0] = !policyZoomed[0];
					var policyZoom = policyZoomed[0] ? 2f : 1f;
					policyScanner.handler.post(new ZoomTask(policyScanner, policyZoom, 0));
					((Button) target).setText(PolicyCompareActivity.text(policy, policyZoomed[0] ? "qrZoomOff" : "qrZoom"));
				}
				break;
		}
	}
}
