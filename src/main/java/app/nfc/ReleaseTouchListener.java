/*
 * On finger lift (ACTION_UP), posts PolicyCameraTask mode 0 to the scanner's handler if a
 * scanner exists, then calls performClick so click handling still fires.
 */
package app.nfc;

import android.view.MotionEvent;
import android.view.View;

import io.lanlenix.mirror.PolicyCompareActivity;

public final class ReleaseTouchListener
implements View.OnTouchListener {
    public final PolicyCompareActivity activity;

    public ReleaseTouchListener(PolicyCompareActivity policyCompareActivity) {
        this.activity = policyCompareActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            CameraController cameraController = this.activity.scanner;
            if (cameraController != null) {
                cameraController.handler.post(new PolicyCameraTask(cameraController, 0));
            }
            view.performClick();
        }
        // Returning true for every event makes the view consume all touches, including the down.
        return true;
    }
}
