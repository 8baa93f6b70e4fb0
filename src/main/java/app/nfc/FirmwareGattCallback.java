/*
 * Drives the client side of one FirmwareController's link from its GATT callbacks. After
 * connecting, it raises the connection priority, optionally asks for the LE 2M PHY, then requests
 * the MTU, discovers the service, checks the write and notify characteristics and enables
 * notifications. The confirmed descriptor write posts the controller's retry task, which starts
 * the transfer. Each completed write then pushes the next packet, and each notification goes to
 * FirmwareController.onReply. Every callback first checks isCurrentGatt, so events from a replaced
 * connection, or arriving after release or power-off, are dropped.
 */
package app.nfc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

public final class FirmwareGattCallback extends BluetoothGattCallback {
    /**
     * The controller whose public fields this callback reads and writes; every failing step
     * reports through its fail method.
     */
    public final FirmwareController owner;

    public FirmwareGattCallback(FirmwareController controller) { this.owner = controller; }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        try {
            if (!FirmwareController.isCurrentGatt(owner, gatt)) return;
            owner.log("original-link " + status + " " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // pairing stops a second STATE_CONNECTED report from restarting the setup sequence
                // on the same connection.
                if (owner.pairing) return;
                owner.pairing = true;
                owner.updateStatus("pairing", null);
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                // Without 2M PHY support the MTU is requested at once; with it, onPhyUpdate
                // requests it. requestMtu ignores repeat calls through mtuRequested, so at most
                // one MTU request is made.
                if (!owner.adapter.isLe2MPhySupported()) FirmwareController.requestMtu(owner);
                else {
                    try { gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED); }
                    catch (Exception ignored) { FirmwareController.requestMtu(owner); }
                    owner.handler.postDelayed(new TaskRunner(this, gatt, 12), 800L);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // Any disconnect or non-success status ends here. Once transfer.stopped is set, a
                // drop is not a failure: writePending is cleared because sendPowerOff returns
                // early while it is set, then power-off is attempted.
                if (owner.transfer.stopped) { owner.writePending = false; owner.sendPowerOff(); }
                else owner.fail("BLE_DISCONNECTED");
            }
        } catch (SecurityException e) {
            // Android raises SecurityException from Bluetooth calls when the runtime Bluetooth
            // permission is missing, so that case gets its own code.
            owner.fail("MIRROR_PERMISSION");
        } catch (Exception e) {
            owner.fail("BLE_CONNECT");
        }
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        // The PHY status is not examined; whatever PHY results, setup continues with the MTU
        // request.
        if (FirmwareController.isCurrentGatt(owner, gatt)) FirmwareController.requestMtu(owner);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        try {
            if (!FirmwareController.isCurrentGatt(owner, gatt)) return;
            owner.log("original-mtu " + mtu + " " + status);
            // A data packet is up to 256 firmware bytes plus 15 framing bytes, 271 in all, and an
            // ATT write carries at most MTU minus 3 bytes, so 274 is the smallest MTU that fits
            // one packet.
            if (status != BluetoothGatt.GATT_SUCCESS || mtu < 274) owner.fail("BLE_MTU");
            else if (!gatt.discoverServices()) owner.fail("BLE_SERVICE");
        } catch (SecurityException e) {
            owner.fail("MIRROR_PERMISSION");
        } catch (Exception e) {
            owner.fail("BLE_CONNECT");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        try {
            if (!FirmwareController.isCurrentGatt(owner, gatt)) return;
            if (status != BluetoothGatt.GATT_SUCCESS) { owner.fail("BLE_SERVICE"); return; }
            final BluetoothGattService service = gatt.getService(FirmwareController.SERVICE_UUID);
            if (service == null) { owner.fail("BLE_SERVICE"); return; }
            owner.writeCharacteristic = service.getCharacteristic(FirmwareController.WRITE_UUID);
            owner.notifyCharacteristic = service.getCharacteristic(FirmwareController.NOTIFY_UUID);
            // The write side must allow write-without-response, matching WRITE_TYPE_NO_RESPONSE in
            // writePacket, and the reply side must allow notifications; a missing characteristic
            // or property fails setup.
            if (owner.writeCharacteristic == null || owner.notifyCharacteristic == null ||
                !((owner.writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 &&
                  (owner.notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)) {
                owner.fail("BLE_SERVICE"); return;
            }
            final BluetoothGattDescriptor descriptor = owner.notifyCharacteristic.getDescriptor(FirmwareController.CCC_UUID);
            // setCharacteristicNotification only enables local delivery; the descriptor write
            // below asks the peripheral itself to send notifications.
            if (descriptor == null || !gatt.setCharacteristicNotification(owner.notifyCharacteristic, true)) { owner.fail("BLE_NOTIFY"); return; }
            final boolean ok;
            // From API 33 writeDescriptor takes the value and returns a status code; older
            // releases need the value set on the descriptor object and return a boolean.
            if (Build.VERSION.SDK_INT >= 33) ok = gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
            else { descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE); ok = gatt.writeDescriptor(descriptor); }
            // Only the queuing of the write is checked here; its outcome arrives in
            // onDescriptorWrite.
            if (!ok) owner.fail("BLE_NOTIFY");
        } catch (SecurityException e) {
            owner.fail("MIRROR_PERMISSION");
        } catch (Exception e) {
            owner.fail("BLE_CONNECT");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only the write of CCC_UUID on the reply characteristic counts; other descriptor writes
        // are ignored.
        if (FirmwareController.isCurrentGatt(owner, gatt) && descriptor != null && FirmwareController.CCC_UUID.equals(descriptor.getUuid()) &&
            FirmwareController.NOTIFY_UUID.equals(descriptor.getCharacteristic().getUuid())) {
            owner.log("original-notify " + status);
            // notifyEnabled makes the retry task start once even if the write is confirmed twice;
            // retryStart also requires this flag.
            if (status != BluetoothGatt.GATT_SUCCESS) owner.fail("BLE_NOTIFY");
            else if (!owner.notifyEnabled) { owner.notifyEnabled = true; owner.handler.post(owner.retryTask); }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Completions when no write is pending are ignored, including the power-off command, which
        // never sets writePending.
        if (!FirmwareController.isCurrentGatt(owner, gatt) || !FirmwareController.WRITE_UUID.equals(characteristic.getUuid()) || !owner.writePending) return;
        final FirmwareTransfer transfer = owner.transfer;
        // Start-phase logging is thinned as in retryStart: attempts 1 to 3, then every tenth.
        if (!transfer.readyReceived && (owner.startAttempts <= 3 || owner.startAttempts % 10 == 0)) owner.log("original-start-written " + status);
        // Cleared first because sendNextPacket and sendPowerOff both return early while a write is
        // pending.
        owner.writePending = false;
        if (transfer.stopped) { owner.sendPowerOff(); return; }
        if (status != BluetoothGatt.GATT_SUCCESS) { owner.log("original-write-error " + status); owner.fail("BLE_WRITE"); return; }
        // sendNextPacket sends nothing while a reply is awaited, so after a data packet the next
        // one waits for onReply.
        owner.sendNextPacket();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (FirmwareController.isCurrentGatt(owner, gatt) && FirmwareController.NOTIFY_UUID.equals(characteristic.getUuid())) FirmwareController.onReply(owner, value);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // On API 33 and later the overload above receives the value, so this one acts only on
        // older releases, reading the value from the characteristic; the version check keeps a
        // reply from being handled twice.
        if (Build.VERSION.SDK_INT < 33 && FirmwareController.isCurrentGatt(owner, gatt) && FirmwareController.NOTIFY_UUID.equals(characteristic.getUuid())) FirmwareController.onReply(owner, characteristic.getValue());
    }
}
