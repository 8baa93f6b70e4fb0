/*
 * Handles GATT write requests for the mirror server: kind 0 is a characteristic write, and any
 * other kind is a descriptor write. Characteristic writes that pass the checks are fed to the
 * frame assembler. Descriptor writes to the client configuration descriptor decide subscription,
 * and the first accepted subscriber becomes the peer and starts the send queue. The incoming value
 * array is zeroed on every path, including stale tasks from an earlier generation.
 */
package app.nfc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcelable;

import java.util.Arrays;

public final class GattCallbackTask implements Runnable {
    public final int kind;
    public final GattServerCallbackAdapter owner;
    public final BluetoothDevice device;
    public final boolean prepared;
    public final boolean responseNeeded;
    public final int offset;
    public final int requestId;
    public final int session;
    public final byte[] value;
    public final Parcelable attribute;

    public GattCallbackTask(GattServerCallbackAdapter owner, int session, byte[] value, BluetoothDevice device, boolean prepared, int offset, Parcelable attribute, boolean responseNeeded, int requestId, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.session = session;
        this.value = value;
        this.device = device;
        this.prepared = prepared;
        this.offset = offset;
        this.attribute = attribute;
        this.responseNeeded = responseNeeded;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) attribute;
                BleMirrorServer server = owner.owner;
                if (server.running && session == server.generation) {
                    try {
                        boolean acceptsWrite = false;
                        BluetoothDevice connected = server.device;
                        // Frames are only taken from the subscribed device as plain, unprepared writes
                        if (connected != null && connected.equals(device) && server.notifyEnabled && !prepared && offset == 0
                                && BleMirrorServer.WRITE_UUID.equals(characteristic.getUuid())) {
                            acceptsWrite = true;
                        }
                        if (responseNeeded) {
                            // Replies 0 (GATT_SUCCESS) for an accepted frame and 257
                            // (GATT_FAILURE) otherwise, before the data is processed.
                            server.gattServer.sendResponse(device, requestId, acceptsWrite ? 0 : 257, 0, null);
                        }
                        if (acceptsWrite) {
                            BleMirrorServer.throttleUpdate(server);
                            // Only accepted writes reach the assembler; a rejected write is
                            // answered with 257 and then only zeroed.
                            server.frameAssembler.feed(value);
                        }
                    } catch (Exception exception) {
                        server.fail(BleMirrorServer.errorCode(exception));
                    } finally {
                        // value is cleared right after the assembler returns, so the assembler has
                        // to copy any bytes it keeps.
                        Arrays.fill(value, (byte) 0);
                    }
                    return;
                }
                Arrays.fill(value, (byte) 0);
                return;
            }
            default: {
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) attribute;
                BleMirrorServer server = owner.owner;
                if (!server.running || session != server.generation) {
                    Arrays.fill(value, (byte) 0);
                    return;
                }
                try {
                    // Only the indication enable value or the disable value is accepted; the
                    // notification enable value matches neither and is rejected.
                    boolean enable = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    boolean disable = Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    BluetoothDevice connected = server.device;
                    boolean accepted;
                    // A write from another device while a peer is subscribed is rejected, as are
                    // prepared writes, nonzero offsets and writes to any descriptor other than the
                    // CCC of the server's own characteristic.
                    if ((connected == null || connected.equals(device)) && !prepared && offset == 0) {
                        accepted = descriptor != null
                                && BleMirrorServer.CCC_DESCRIPTOR_UUID.equals(descriptor.getUuid())
                                && descriptor.getCharacteristic() == server.characteristic
                                && (enable || disable);
                    } else {
                        accepted = false;
                    }
                    // responded is true when no response was needed; otherwise it is the result of
                    // sendResponse, and a subscription whose reply failed is not taken.
                    boolean responded = !responseNeeded || server.gattServer.sendResponse(device, requestId, accepted ? 0 : 257, 0, null);
                    if (!accepted) {
                        server.bridge.postStatus(257, "subscription-rejected");
                    } else if (disable) {
                        // Unsubscribing fails the mirror only when indications had been enabled; a
                        // disable before any subscription is answered but changes nothing.
                        if (server.notifyEnabled) {
                            server.bridge.postStatus(0, "unsubscribed");
                            server.fail("MIRROR_SUBSCRIPTION_CLOSED");
                        }
                    } else if (responded) {
                        // The first device to subscribe becomes the mirror peer and advertising stops
                        if (server.device == null) {
                            server.device = device;
                            // Takes the MTU this device reported before subscribing, or the
                            // default of 23, then discards the cache for other devices.
                            server.mtu = server.pendingMtus.getOrDefault(device, 23);
                            server.pendingMtus.clear();
                            server.bridge.postStatus(0, "connected");
                            AdvertiseStartCallback advertiseCallback = server.advertiseCallback;
                            if (advertiseCallback != null) {
                                server.advertiser.stopAdvertising(advertiseCallback);
                            }
                            MirrorTimeoutTask advertiseTimeout = server.advertiseTimeout;
                            if (advertiseTimeout != null) {
                                server.handler.removeCallbacks(advertiseTimeout);
                            }
                        }
                        server.notifyEnabled = true;
                        // subscribedOnce acts as a one-shot latch: the subscribed status, the
                        // session event and the first sendNextChunk happen only on the first
                        // accepted subscription, and a repeat enable just keeps notifyEnabled true.
                        if (!server.subscribedOnce) {
                            server.subscribedOnce = true;
                            server.bridge.postStatus(0, "subscribed");
                            SigningRequest bridge = server.bridge;
                            ((MirrorSession) bridge.connection).handler.post(new SessionEventTask(bridge, bridge.step, bridge.value, 2));
                            server.sendNextChunk();
                        }
                    }
                    return;
                } catch (Exception exception) {
                    server.fail(BleMirrorServer.errorCode(exception));
                    return;
                } finally {
                    Arrays.fill(value, (byte) 0);
                }
            }
        }
    }
}
