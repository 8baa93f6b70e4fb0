/*
 * Receives the bond-state and pairing broadcasts registered by BleScanTask. It extracts the device
 * with the lookup that matches the API level, then posts the device and intent to the controller's
 * handler as NfcTask kind 12.
 */
package app.nfc;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class BondStateReceiver extends BroadcastReceiver {
    public final FirmwareController owner;

    public BondStateReceiver(FirmwareController owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = Build.VERSION.SDK_INT >= 33
                ? (BluetoothDevice) BleGattHelper.getBondDevice(intent)
                : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        owner.handler.post(new NfcTask(this, device, intent, 12));
    }
}
