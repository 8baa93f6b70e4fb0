/*
 * Runs deferred BleMirrorServer work picked by kind. The default kind handles a service-add status
 * from a GattServerCallbackAdapter, kind 0 retries advertising with the attempt number raised by
 * one, and kind 1 reports an advertising failure from an AdvertiseStartCallback.
 */
package app.nfc;

import android.bluetooth.BluetoothGatt;

public final class DeferredCallback implements Runnable {
    public final int kind;
    public final Object target;
    public final int token;
    public final int value;

    public DeferredCallback(Object target, int token, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
        default: {
            final GattServerCallbackAdapter adapter = (GattServerCallbackAdapter)target;
            final BleMirrorServer controller = adapter.owner;
            // token is the generation the event belongs to; a stopped server or a newer setup
            // makes it stale.
            if (!controller.running || token != controller.generation) return;
            if (value != BluetoothGatt.GATT_SUCCESS) controller.fail("MIRROR_UNAVAILABLE");
            else controller.startAdvertising(controller.generation, 0);
            return;
        }
        case 0: {
            final BleMirrorServer controller = (BleMirrorServer)target;
            // value is the previous attempt number; no generation check happens here, the token is
            // passed on to startAdvertising.
            controller.startAdvertising(token, value + 1);
            return;
        }
        case 1: {
            final AdvertiseStartCallback adapter = (AdvertiseStartCallback)target;
            final BleMirrorServer controller = adapter.owner;
            if (!controller.running || token != controller.generation) return;
            // value carries the advertising error code, forwarded to the bridge before the server
            // fails.
            controller.bridge.postStatus(value, "advertise-failed");
            controller.fail("MIRROR_ADVERTISE");
        }
        }
    }
}
