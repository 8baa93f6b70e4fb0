/*
 * Ties a button's enabled state to a checkable control: checking enables the button at full
 * opacity, and unchecking disables and dims it. Mode 0 dims to alpha 0.4 and every other mode to
 * 0.45, which is the only difference between the two branches.
 */
package app.nfc;

import android.widget.Button;
import android.widget.CompoundButton;

public final class ToggleEnableListener
implements CompoundButton.OnCheckedChangeListener {
    public final Button button;
    public final int mode;

    public ToggleEnableListener(Button button, int mode) {
        this.mode = mode;
        this.button = button;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        float alpha = 1.0f;
        if (this.mode != 0) {
            this.button.setEnabled(isChecked);
            if (!isChecked) {
                alpha = 0.45f;
            }
            this.button.setAlpha(alpha);
            return;
        }
        this.button.setEnabled(isChecked);
        if (!isChecked) {
            alpha = 0.4f;
        }
        this.button.setAlpha(alpha);
    }
}
