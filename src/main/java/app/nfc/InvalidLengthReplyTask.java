/*
 * Answers GATT requests the mirror refuses, replying with status 13
 * (GATT_INVALID_ATTRIBUTE_LENGTH) when the caller asked for a response. Kind 0 also treats the
 * request as a frame error: if it came from the subscribed peer in the current generation, the
 * mirror fails with MIRROR_FRAME and no reply is sent. Kind 1 only replies, and it stops the
 * server if sending fails.
 */
package app.nfc;

import android.bluetooth.BluetoothDevice;

public final class InvalidLengthReplyTask implements Runnable {
    public final int kind;
    public final GattServerCallbackAdapter owner;
    public final BluetoothDevice device;
    public final int requestId;
    public final int session;
    public final boolean sendReply;

    /**
     * The two constructors differ only in parameter order, which selects kind 1 here and kind 0
     * below.
     */
    public InvalidLengthReplyTask(GattServerCallbackAdapter owner, int session, boolean sendReply, BluetoothDevice device, int requestId) {
        this.kind = 1;
        this.owner = owner;
        this.session = session;
        this.sendReply = sendReply;
        this.device = device;
        this.requestId = requestId;
    }

    public InvalidLengthReplyTask(GattServerCallbackAdapter owner, int session, BluetoothDevice device, boolean sendReply, int requestId) {
        this.kind = 0;
        this.owner = owner;
        this.session = session;
        this.device = device;
        this.sendReply = sendReply;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BleMirrorServer server = owner.owner;
                if (server.running && session == server.generation) {
                    BluetoothDevice connected = server.device;
                    if (connected != null && connected.equals(device)) {
                        server.fail("MIRROR_FRAME");
                        return;
                    }
                }
                // Requests from other devices, or made while no peer is subscribed, reach the
                // plain reply below.
                if (!server.running || session != server.generation) {
                    return;
                }
                if (!sendReply) {
                    return;
                }
                try {
                    server.gattServer.sendResponse(device, requestId, 13, 0, null);
                    return;
                } catch (Exception exception) {
                    // In this kind a failed reply is ignored, while kind 1 fails the server.
                    return;
                }
            }
            default: {
                BleMirrorServer server = owner.owner;
                if (!server.running || session != server.generation) {
                    return;
                }
                try {
                    if (!sendReply) return;
                    server.gattServer.sendResponse(device, requestId, 13, 0, null);
                    return;
                } catch (Exception exception) {
                    server.fail(BleMirrorServer.errorCode(exception));
                    return;
                }
            }
        }
    }
}
