/*
 * Main-thread task that enables or dims the focus and zoom buttons from the camera's capability
 * flags. Which constructor is used fixes the screen. Kind 0 targets
 * the QR screen of MainActivity, and kind 1 targets PolicyCompareActivity and also stores the
 * flags in ScanSupport. Both first compare the posted generation with the screen's, so tasks
 * queued for a screen that has since changed do nothing.
 */
package app.nfc;

import android.widget.Button;

import app.policy.PolicyHolder;
import io.lanlenix.mirror.MainActivity;
import io.lanlenix.mirror.PolicyCompareActivity;

public final class ButtonStateTask implements Runnable {
    // 0 = QR screen, 1 = policy compare screen
    public final int kind;
    public final Object target;
    public final int generation;
    public final boolean focusEnabled;
    public final boolean zoomEnabled;
    public final Button focusButton;
    public final Button zoomButton;

    /**
     * The two constructors take their arguments in different orders: here buttons and flags
     * alternate, and below the flags come before the buttons.
     */
    public ButtonStateTask(ScannerHost target, int generation, Button focusButton,
                    boolean focusEnabled, Button zoomButton, boolean zoomEnabled) {
        kind = 0;
        this.target = target;
        this.generation = generation;
        this.focusButton = focusButton;
        this.focusEnabled = focusEnabled;
        this.zoomButton = zoomButton;
        this.zoomEnabled = zoomEnabled;
    }

    public ButtonStateTask(PolicyHolder target, int generation, boolean focusEnabled,
                    boolean zoomEnabled, Button focusButton, Button zoomButton) {
        kind = 1;
        this.target = target;
        this.generation = generation;
        this.focusEnabled = focusEnabled;
        this.zoomEnabled = zoomEnabled;
        this.focusButton = focusButton;
        this.zoomButton = zoomButton;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = ((ScannerHost) target).activity;
                if (!activity.qrScreen || generation != activity.progressGeneration) return;
                focusButton.setEnabled(focusEnabled);
                zoomButton.setEnabled(zoomEnabled);
                // Disabled buttons are drawn at 40% opacity, and enabled ones fully opaque.
                focusButton.setAlpha(focusEnabled ? 1f : 0.4f);
                zoomButton.setAlpha(zoomEnabled ? 1f : 0.4f);
                break;
            }
            default: {
                PolicyHolder owner = (PolicyHolder) target;
                PolicyCompareActivity activity = owner.activity;
                // Besides a generation match, the compare screen must also be resumed.
                if (generation != activity.scanGeneration || !activity.resumed) return;
                // Both static flags are written under the ScanSupport class lock, so readers
                // holding that lock see them as a pair.
                synchronized (ScanSupport.class) {
                    ScanSupport.focusAvailable = focusEnabled;
                    ScanSupport.zoomAvailable = zoomEnabled;
                }
                focusButton.setEnabled(focusEnabled);
                zoomButton.setEnabled(zoomEnabled);
                focusButton.setAlpha(focusEnabled ? 1f : 0.4f);
                zoomButton.setAlpha(zoomEnabled ? 1f : 0.4f);
                break;
            }
        }
    }
}
