/*
 * Static wrappers for GATT writes and notifications, bond-intent device lookup and back-callback
 * registration. They use the API level 33 signatures that take the value or the class directly.
 */
package app.nfc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Intent;
import android.window.OnBackInvokedDispatcher;

public abstract class BleGattHelper {
    // BLE GATT APIs.
    @SuppressWarnings("deprecation")
    public static int writeCharacteristic(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            byte[] value
    ) {
        // Always writes without response and returns the platform's status code for the write.
        return gatt.writeCharacteristic(characteristic, value,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    @SuppressWarnings("deprecation")
    public static void writeCharacteristicNoResult(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            byte[] value
    ) {
        // Performs the same write but discards its result.
        gatt.writeCharacteristic(characteristic, value,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    @SuppressWarnings("deprecation")
    public static int notifyCharacteristic(
            BluetoothGattServer server,
            BluetoothDevice device,
            BluetoothGattCharacteristic characteristic,
            byte[] value
    ) {
        // Passing true requests confirmation, so an indication is sent instead of a plain
        // notification.
        return server.notifyCharacteristicChanged(device, characteristic, true, value);
    }

    @SuppressWarnings("deprecation")
    public static Object getBondDevice(Intent intent) {
        // BondStateReceiver uses this typed lookup only on API level 33 and later.
        return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE,
                BluetoothDevice.class);
    }

    public static void registerBackCallback(
            OnBackInvokedDispatcher dispatcher,
            BackCallbackAdapter callback
    ) {
        // Default priority places the callback in the normal back-handling order.
        dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
