/*
 * Handles a dialog button press for one of two activities, chosen by action. Action 0 asks the
 * firmware activity to stop; any other value moves the policy comparison back to step 0, clears
 * its error message and redraws it. The which argument is ignored, so every button given this
 * listener acts the same.
 */
package app.nfc;

import android.app.Activity;
import android.content.DialogInterface;

import io.lanlenix.mirror.DeviceFirmwareActivity;
import io.lanlenix.mirror.PolicyCompareActivity;

/** 固件页与策略对比页中对话框按钮的处理。 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Activity activity;

    public DialogClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;
        switch (action) {
            case 0: {
                ((DeviceFirmwareActivity) activity).requestStop();
                return;
            }
            default: {
                PolicyCompareActivity compare = (PolicyCompareActivity) activity;
                compare.state.step = 0;
                compare.errorMessage = "";
                compare.refreshUi();
                return;
            }
        }
    }
}
