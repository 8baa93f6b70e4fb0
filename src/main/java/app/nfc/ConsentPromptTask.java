/*
 * Settles a boolean future that gates a card write on MainActivity. Every path either hands the
 * future to dialog listeners, parks it as the activity's single pending future, or completes it
 * with false, so no waiter is left forever.
 */
package app.nfc;

import android.app.AlertDialog;

import io.lanlenix.mirror.MainActivity;

import java.util.concurrent.CompletableFuture;

/**
 * Runnable for the write-confirmation flow of {@link MainActivity}. The
 * {@code action} value selects whether a pending future is dropped (0), the
 * write-approval dialog is shown (1) or the residual-data review screen is
 * opened (any other value). When the activity cannot show the prompt, the
 * future is completed with false instead of being left pending.
 */
public final class ConsentPromptTask implements Runnable {
    public final MainActivity activity;
    public final CompletableFuture future;
    public final int action;

    public ConsentPromptTask(MainActivity mainActivity, CompletableFuture completableFuture, int branch) {
        this.action = branch;
        this.activity = mainActivity;
        this.future = completableFuture;
    }

    @Override
    public final void run() {
        CompletableFuture consumeFuture = this.future;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                if (consumeFuture != null) {
                    // Only the future that is still the activity's pending one is completed, so a
                    // future already replaced by a newer prompt is left untouched; a null future
                    // does nothing.
                    if (consumeFuture == mainActivity.pendingFuture) {
                        mainActivity.pendingFuture = null;
                        consumeFuture.complete(false);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // A paused activity cannot show the dialog, so the write is refused at once.
                if (!mainActivity.resumed) {
                    consumeFuture.complete(false);
                    return;
                }
                // The future is passed to the button listeners with 0 for cancel and 1 for
                // continue, and also to a cancel listener for dismissal without a button.
                new AlertDialog.Builder(mainActivity).setTitle(mainActivity.localize("confirmWrite")).setMessage(mainActivity.localize("writeApproval")).setNegativeButton(mainActivity.localize("cancel"), new FutureDialogClickListener(consumeFuture, 0)).setPositiveButton(mainActivity.localize("continue"), new FutureDialogClickListener(consumeFuture, 1)).setOnCancelListener(new CancelCompletionListener(consumeFuture)).show();
                return;
            default:
                // The review screen opens only if the activity is visible, not closing and the
                // future is still open.
                if (mainActivity.resumed && !mainActivity.isFinishing() && !mainActivity.isDestroyed() && !consumeFuture.isDone()) {
                    CompletableFuture pending = mainActivity.pendingFuture;
                    // At most one future is pending: the previous one is completed with false
                    // before it is replaced.
                    if (pending != null) {
                        pending.complete(false);
                    }
                    mainActivity.pendingFuture = consumeFuture;
                    mainActivity.screen = "card-review";
                    mainActivity.screenBodyId = "nfcEmptyResidual";
                    mainActivity.errorCode = null;
                    // Screen, body and cleared error code are set before render so the new screen
                    // is drawn from them.
                    mainActivity.render();
                    return;
                }
                // If the future is already done, complete has no effect.
                consumeFuture.complete(false);
                return;
        }
    }
}
