package app.nfc;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

/**
 * Forwards advertising start results to the owner's handler thread as tasks that carry this
 * callback's token, with kind code 2 for success and 1 for failure along with the error code.
 */
public final class AdvertiseStartCallback extends AdvertiseCallback {
    public final BleMirrorServer owner;
    public final int token;
    public AdvertiseStartCallback(BleMirrorServer owner, int token) {
        this.owner = owner;
        this.token = token;
    }
    @Override
    public final void onStartSuccess(AdvertiseSettings settings) {
        owner.handler.post(new DispatchTask(this, token, 2));
    }
    @Override
    public final void onStartFailure(int errorCode) {
        owner.handler.post(new DeferredCallback(this, token, errorCode, 1));
    }
}
