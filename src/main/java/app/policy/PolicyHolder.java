/*
 * Ties one policy-compare scan to the screen that started it: the activity, the scan generation
 * it was started under (state) and the screen's focus and zoom buttons. Camera callbacks post
 * their results with state, so results of an older scan are dropped by the screen.
 */
package app.policy;

import android.widget.Button;

import io.lanlenix.mirror.PolicyCompareActivity;

public final class PolicyHolder {
    public final PolicyCompareActivity activity;
    public final int state;
    public final Button focusButton;
    public final Button zoomButton;

    public PolicyHolder(PolicyCompareActivity activity, int state, Button focusButton, Button zoomButton) {
        this.activity = activity;
        this.state = state;
        this.focusButton = focusButton;
        this.zoomButton = zoomButton;
    }
}
