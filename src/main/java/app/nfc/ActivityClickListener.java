/*
 * Click listener for the cards and buttons the activities build in code. Kind 5 is
 * DeviceFirmwareActivity's back button and runs its back handling; every other kind runs the
 * Runnable it was given (0 CardPreparationActivity, 1 DeviceFirmwareActivity, 2 MainActivity
 * buttons, 3 MainActivity cards).
 */
package app.nfc;

import android.view.View;

import io.lanlenix.mirror.DeviceFirmwareActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ActivityClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        if (this.kind == 5) {
            ((DeviceFirmwareActivity) this.target).handleBack();
            return;
        }
        ((Runnable) this.target).run();
    }
}
