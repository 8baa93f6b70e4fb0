/*
 * Dialog button listener that settles a shared future: type 0 completes it with false and any
 * other type with true. Only the first completion takes effect, so a later click or a cancel
 * changes nothing.
 */
package app.nfc;

import android.content.DialogInterface;

import java.util.concurrent.CompletableFuture;

public final class FutureDialogClickListener implements DialogInterface.OnClickListener {
	public final int type;
	public final CompletableFuture future;

	public FutureDialogClickListener(CompletableFuture future, int type) {
		this.type = type;
		this.future = future;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (type) {
			case 0: {
				future.complete(false);
				break;
			}
			default: {
				future.complete(true);
				break;
			}
		}
	}
}
