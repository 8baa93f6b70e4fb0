/*
 * Completes the shared future with false when the dialog is cancelled, e.g. by back or a tap
 * outside it, so a waiting confirmation gets a negative answer. A future already completed by a
 * button stays unchanged.
 */
package app.nfc;

import android.content.DialogInterface;

import java.util.concurrent.CompletableFuture;

public final class CancelCompletionListener implements DialogInterface.OnCancelListener {
	public final CompletableFuture future;

	public CancelCompletionListener(CompletableFuture future) {
		this.future = future;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		future.complete(false);
	}
}
