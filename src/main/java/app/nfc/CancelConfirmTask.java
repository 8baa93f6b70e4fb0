/*
 * Checks the captured flags in a fixed priority: receiving wins over all others, and the confirmation
 * dialog appears only when all four are false.
 */
package app.nfc;

import android.app.AlertDialog;

import io.lanlenix.mirror.MainActivity;

/**
 * Handles a cancel request on {@link MainActivity}: hands over to the
 * controller when {@code receiving} is set, resets the firmware session when any
 * of the other flags is set, and otherwise asks the user to confirm.
 */
public final class CancelConfirmTask implements Runnable {
	public final MainActivity activity;
	public final boolean receiving;
	public final boolean succeeded;
	public final boolean failed;
	public final boolean ready;

	/**
	 * The flags are fixed at construction, so run acts on the state captured when the task was
	 * made, not on the state when it runs.
	 */
	public CancelConfirmTask(MainActivity mainActivity, boolean receiving, boolean succeeded, boolean failed, boolean ready) {
		this.activity = mainActivity;
		this.receiving = receiving;
		this.succeeded = succeeded;
		this.failed = failed;
		this.ready = ready;
	}

	@Override
	public final void run() {
		MainActivity mainActivity = this.activity;
		if (receiving) {
			mainActivity.controller.scheduleClose();
		} else if (succeeded || failed || ready) {
			mainActivity.resetFirmwareSession();
		} else {
			// The negative button, labelled continue, just closes the dialog; the positive button,
			// labelled cancel, passes code 2 to MainDialogClickListener.
			new AlertDialog.Builder(mainActivity).setTitle(mainActivity.localize("cancel")).setMessage(mainActivity.localize("fwCancelBody")).setNegativeButton(mainActivity.localize("continue"), null).setPositiveButton(mainActivity.localize("cancel"), new MainDialogClickListener(mainActivity, 2)).show();
		}
	}
}
