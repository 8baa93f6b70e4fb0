/*
 * Runnable that applies a screen change to the main activity, and does nothing while a firmware
 * session exists or the fw-success screen is showing. Before switching, it settles any open
 * confirmation future with false unless the new screen is card-review. It then stores the screen,
 * body and error code, renders, and on error screens may open the help dialog.
 */
package app.nfc;

import io.lanlenix.mirror.MainActivity;

public final class StatusUpdater implements Runnable {
	public final MainActivity activity;
	public final String errorCode;
	public final String screen;
	public final String bodyId;

	public StatusUpdater(MainActivity activity, String errorCode, String screen, String bodyId) {
		this.activity = activity;
		this.errorCode = errorCode;
		this.screen = screen;
		this.bodyId = bodyId;
	}

	@Override
	public void run() {
		if (activity.firmwareSession == null && !activity.screen.equals("fw-success")) {
			// Codes starting with NFC_ACTIVE_ or NFC_PREPARE_ count as busy and suppress help;
			// e.g. NFC_ACTIVE_DAMAGED on the error screen renders but offers no help.
			var busy = errorCode != null && (errorCode.startsWith("NFC_ACTIVE_") || errorCode.startsWith("NFC_PREPARE_"));
			var shouldOfferHelp = (screen.equals("error") || screen.equals("operation-error")) && !"CANCELLED".equals(errorCode) && !busy;
			// Moving to any screen other than card-review abandons the open confirmation, so its
			// waiter sees false instead of waiting forever.
			if (activity.pendingFuture != null && !screen.equals("card-review")) {
				activity.pendingFuture.complete(false);
				activity.pendingFuture = null;
			}
			activity.screen = screen;
			activity.screenBodyId = bodyId;
			activity.errorCode = errorCode;
			activity.render();
			// The isFinishing check keeps a dialog from being shown over an activity that is
			// closing.
			if (shouldOfferHelp && !activity.isFinishing()) activity.showHelpDialog();
		}
	}
}
