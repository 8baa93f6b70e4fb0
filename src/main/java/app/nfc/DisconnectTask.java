/*
 * Acts on a GATT connection state change only when the new state is 0 (disconnected) and the task
 * belongs to the current server generation. The device's cached MTU is dropped from pendingMtus.
 * If the device is the subscribed peer, the status is posted and the mirror fails with
 * MIRROR_DISCONNECTED; other devices' disconnects end after the cache removal.
 */
package app.nfc;

import android.bluetooth.BluetoothDevice;

public final class DisconnectTask implements Runnable {
    public final GattServerCallbackAdapter owner;
    public final int session;
    public final int state;
    public final BluetoothDevice device;
    public final int status;

    public DisconnectTask(int session, int state, int status, BluetoothDevice device, GattServerCallbackAdapter owner) {
        this.owner = owner;
        this.session = session;
        this.state = state;
        this.device = device;
        this.status = status;
    }

    @Override
    public final void run() {
        BleMirrorServer server = owner.owner;
        if (!server.running || session != server.generation || state != 0) {
            return;
        }
        try {
            server.pendingMtus.remove(device);
            BluetoothDevice connected = server.device;
            if (connected == null) return;
            if (!connected.equals(device)) return;
            server.bridge.postStatus(status, "disconnected");
            server.fail("MIRROR_DISCONNECTED");
            return;
        } catch (Exception exception) {
            server.fail(BleMirrorServer.errorCode(exception));
            return;
        }
    }
}
