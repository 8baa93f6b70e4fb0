/*
 * Carries a GATT server callback into the BleMirrorServer, with kind choosing the work: reply that
 * a request is not supported, handle a sent indication, or record an MTU. Every case first drops
 * the task when the server has stopped or its generation differs from the session captured at
 * creation, so callbacks from an earlier run never touch the current one. Indication completions
 * drive the send queue: they clear the ack wait, retire a fully sent buffer and call
 * sendNextChunk.
 */
package app.nfc;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

public final class MirrorCallbackTask implements Runnable {
    public final int kind;
    public final GattServerCallbackAdapter owner;
    public final BluetoothDevice device;
    public final int session;
    public final int status;

    public MirrorCallbackTask(int session, int status, int kind, BluetoothDevice device, GattServerCallbackAdapter owner) {
        this.kind = kind;
        this.owner = owner;
        this.session = session;
        this.device = device;
        this.status = status;
    }

    /**
     * This constructor always makes an MTU task (kind 2).
     */
    public MirrorCallbackTask(GattServerCallbackAdapter owner, int session, int status, BluetoothDevice device) {
        this.kind = 2;
        this.owner = owner;
        this.session = session;
        this.status = status;
        this.device = device;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                int n = status;
                BleMirrorServer server = owner.owner;
                if (!server.running || session != server.generation) {
                    return;
                }
                try {
                    // Status 6 is GATT_REQUEST_NOT_SUPPORTED; if the reply throws, the server
                    // fails with an error code derived from the exception.
                    server.gattServer.sendResponse(device, n, 6, 0, null);
                    return;
                } catch (Exception exception) {
                    server.fail(BleMirrorServer.errorCode(exception));
                    return;
                }
            }
            case 1: {
                BleMirrorServer server = owner.owner;
                if (!server.running || session != server.generation) {
                    return;
                }
                BluetoothDevice connected = server.device;
                if (connected == null) return;
                // Only the subscribed peer's indications count; an indication from any other
                // device is ignored.
                if (!connected.equals(device)) {
                    return;
                }
                MirrorTimeoutTask timeout = server.indicationTimeout;
                if (timeout != null) {
                    // Cancels the pending indication timeout, since this callback is the answer it
                    // was waiting for.
                    server.handler.removeCallbacks(timeout);
                }
                int n = status;
                // Any nonzero status posts the code and stops the mirror, leaving the queue
                // untouched.
                if (n != 0) {
                    server.bridge.postStatus(n, "indication-failed");
                    server.fail("MIRROR_INDICATION_FAILED");
                    return;
                }
                BleMirrorServer.throttleUpdate(server);
                server.awaitingAck = false;
                QueuedFrame head = server.sendQueue.peek();
                // Drop the head buffer once all of it has been indicated
                if (head != null && head.sent == head.data.length) {
                    server.sendQueue.remove();
                    // server.queuedBytes drops by the retired buffer's full length; the buffer's
                    // bytes are then zeroed, and its callback runs if it has one.
                    server.queuedBytes -= head.data.length;
                    Arrays.fill(head.data, (byte) 0);
                    TaskCallback callback = head.callback;
                    if (callback != null) {
                        callback.execute();
                    }
                }
                // This runs even when the head is only partly sent, so the next chunk can go out
                // now that no ack is awaited.
                server.sendNextChunk();
                return;
            }
            case 2: {
                BleMirrorServer server = owner.owner;
                if (!server.running || session != server.generation) {
                    return;
                }
                // Clamps the reported MTU to 23..517; for example, 600 becomes 517 and 10 becomes
                // 23.
                int n = Math.max(23, Math.min(status, 517));
                BluetoothDevice connected = server.device;
                if (connected != null && connected.equals(device)) {
                    server.mtu = n;
                    return;
                }
                // Remember the MTU of devices that are not yet subscribed, keeping at most 8
                if (server.device == null) {
                    // MTUs are cached only while no device has subscribed, and the first key the
                    // map yields is evicted until at most 8 entries remain.
                    server.pendingMtus.put(device, n);
                    while (server.pendingMtus.size() > 8) {
                        server.pendingMtus.remove(server.pendingMtus.keySet().iterator().next());
                    }
                }
                return;
            }
            default: {
                int n = status;
                BleMirrorServer server = owner.owner;
                if (!server.running || session != server.generation) {
                    return;
                }
                try {
                    server.gattServer.sendResponse(device, n, 6, 0, null);
                    return;
                } catch (Exception exception) {
                    server.fail(BleMirrorServer.errorCode(exception));
                    return;
                }
            }
        }
    }
}
