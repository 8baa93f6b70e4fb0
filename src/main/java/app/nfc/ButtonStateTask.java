/*
 * Main-thread task that enables or dims two camera control buttons from capability flags, which
 * the local names call focus and zoom. Which constructor is used fixes the screen. Kind 0 targets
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
    public final boolean enabledA;
    public final boolean enabledB;
    public final Button buttonA;
    public final Button buttonB;

    /**
     * The two constructors take their arguments in different orders: here buttons and flags
     * alternate, and below the flags come before the buttons.
     */
    public ButtonStateTask(ScannerHost target, int generation, Button buttonA,
                    boolean enabledA, Button buttonB, boolean enabledB) {
        kind = 0;
        this.target = target;
        this.generation = generation;
        this.buttonA = buttonA;
        this.enabledA = enabledA;
        this.buttonB = buttonB;
        this.enabledB = enabledB;
    }

    public ButtonStateTask(PolicyHolder target, int generation, boolean enabledA,
                    boolean enabledB, Button buttonA, Button buttonB) {
        kind = 1;
        this.target = target;
        this.generation = generation;
        this.enabledA = enabledA;
        this.enabledB = enabledB;
        this.buttonA = buttonA;
        this.buttonB = buttonB;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = ((ScannerHost) target).activity;
                if (!activity.qrScreen || generation != activity.progressGeneration) return;
                boolean focus = enabledA;
                boolean zoom = enabledB;
                buttonA.setEnabled(focus);
                buttonB.setEnabled(zoom);
                // Disabled buttons are drawn at 40% opacity, and enabled ones fully opaque.
                buttonA.setAlpha(focus ? 1f : 0.4f);
                buttonB.setAlpha(zoom ? 1f : 0.4f);
                break;
            }
            default: {
                PolicyHolder owner = (PolicyHolder) target;
                boolean focus = enabledA;
                boolean zoom = enabledB;
                PolicyCompareActivity activity = owner.activity;
                // Besides a generation match, the compare screen must also be resumed.
                if (generation != activity.scanGeneration || !activity.resumed) return;
                // Both static flags are written under the ScanSupport class lock, so readers
                // holding that lock see them as a pair.
                synchronized (ScanSupport.class) {
                    ScanSupport.focusAvailable = focus;
                    ScanSupport.zoomAvailable = zoom;
                }
                buttonA.setEnabled(focus);
                buttonB.setEnabled(zoom);
                buttonA.setAlpha(focus ? 1f : 0.4f);
                buttonB.setAlpha(zoom ? 1f : 0.4f);
                break;
            }
        }
    }
}
