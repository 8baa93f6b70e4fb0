/*
 * Ties a checkbox to a button: checking the box enables the button only while the held future
 * exists and is still pending, and a disabled button is dimmed to 0.4 alpha.
 */
package app.nfc;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import java.util.concurrent.CompletableFuture;

public final class ToggleEnabledListener implements CompoundButton.OnCheckedChangeListener {
    public final Button button;
    public final CompletableFuture future;

    public ToggleEnabledListener(Button button, CompletableFuture resultFuture) {
        this.button = button;
        this.future = resultFuture;
    }

    @Override
    public final void onCheckedChanged(CompoundButton checkBoxView, boolean isChecked) {
        boolean newEnabled = false;
        if (isChecked) {
            CompletableFuture future = this.future;
            // A null or completed future keeps the button disabled even when the box is checked.
            newEnabled = (future == null || future.isDone()) ? false : true;
        }
        View button = this.button;
        button.setEnabled(newEnabled);
        button.setAlpha(newEnabled ? 1.0f : 0.4f);
    }
}
