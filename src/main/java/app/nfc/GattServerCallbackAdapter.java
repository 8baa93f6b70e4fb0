/*
 * Receives the GATT server's callbacks on the binder thread and only posts each one, with the
 * server generation it was opened for, to the BleMirrorServer's handler, where the tasks check that
 * generation before acting.
 */
package app.nfc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

/**
 * Forwards each server callback as a small task built from the device, the request id, status or
 * value, so GATT state is only changed on the BLE handler thread, in the order the callbacks were
 * posted. Write requests are size-checked before posting, so a malformed value is answered as an
 * invalid length and never reaches the write handlers.
 */
public final class GattServerCallbackAdapter extends BluetoothGattServerCallback {
    public final BleMirrorServer owner;
    /**
     * Copied into every posted task, so callbacks that come from an earlier server carry an older
     * number.
     */
    public final int generation;

    public GattServerCallbackAdapter(BleMirrorServer owner, int generation) {
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        // Posted as DeferredCallback kind 2; status goes in the argument that kind 0 uses for the
        // retry attempt.
        owner.handler.post(new DeferredCallback(this, generation, status, 2));
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Posted for every state change, connect and disconnect alike; the task decides what
        // newState means.
        owner.handler.post(new DisconnectTask(generation, newState, status, device, this));
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        // Example: MTU 185 later gives indication chunks of 182 bytes.
        owner.handler.post(new MirrorCallbackTask(this, generation, mtu, device));
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        // Kind 1 is the confirmation that clears the wait and lets the next chunk go out.
        owner.handler.post(new MirrorCallbackTask(generation, status, 1, device, this));
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        // Only the request id and device are passed, not offset or characteristic.
        owner.handler.post(new MirrorCallbackTask(generation, requestId, 0, device, this));
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        // The execute flag is not passed on.
        owner.handler.post(new MirrorCallbackTask(generation, requestId, 3, device, this));
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        // Unlike characteristic reads, the offset and descriptor travel with the request.
        owner.handler.post(new DeviceStatusTask(this, generation, device, offset, descriptor, requestId));
    }

    /**
     * A missing value, or one longer than an attribute can be (512 bytes), is an invalid length.
     */
    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // Example: a 20-byte write reaches GattCallbackTask kind 0, while a 600-byte one only gets
        // the invalid-length reply.
        if (value == null || value.length > 512) owner.handler.post(new InvalidLengthReplyTask(this, generation, device, responseNeeded, requestId));
        else owner.handler.post(new GattCallbackTask(this, generation, value, device, preparedWrite, offset, characteristic, responseNeeded, requestId, 0));
    }

    /**
     * A client configuration value is always two bytes.
     */
    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // A 1-byte or 3-byte value is rejected here; valid ones use kind 1.
        if (value == null || value.length != 2) owner.handler.post(new InvalidLengthReplyTask(this, generation, responseNeeded, device, requestId));
        else owner.handler.post(new GattCallbackTask(this, generation, value, device, preparedWrite, offset, descriptor, responseNeeded, requestId, 1));
    }
}
