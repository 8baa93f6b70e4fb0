/*
 * Adapts a Runnable to the platform back-gesture callback, so each back event runs the wrapped
 * action, and BleGattHelper.registerBackCallback installs it.
 */
package app.nfc;

import android.window.OnBackInvokedCallback;

public final class BackCallbackAdapter implements OnBackInvokedCallback {
    public final Runnable action;

    public BackCallbackAdapter(Runnable action) {
        this.action = action;
    }

    @Override
    public void onBackInvoked() {
        action.run();
    }
}
