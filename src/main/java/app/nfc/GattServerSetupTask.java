/*
 * Runs one of two setup jobs on a BleMirrorServer, picked by taskKind. Kind 0 checks that
 * Bluetooth and multiple advertising are available and starts a new server generation. It renames
 * the adapter to "-vaultmirror-" while saving the old name, opens a GATT server whose callback
 * adapter carries that generation, and adds the mirror service; any exception goes to server.fail.
 * Every other kind only sets the frame assembler's limit.
 */
package app.nfc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;

public final class GattServerSetupTask implements Runnable {
    public final int taskKind;
    public final BleMirrorServer server;

    public GattServerSetupTask(BleMirrorServer server, int kind) {
        this.taskKind = kind;
        this.server = server;
    }

    @Override
    public void run() {
        switch (taskKind) {
        case 0: {
            final Context context = server.activity;
            // Reset first so a new attempt does not inherit an earlier attempt's failure.
            server.failed = false;
            try {
                final BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
                final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
                server.adapter = adapter;
                PinPairing.check("MIRROR_BLUETOOTH", adapter != null && adapter.isEnabled());
                server.advertiser = server.adapter.getBluetoothLeAdvertiser();
                PinPairing.check("MIRROR_UNAVAILABLE", server.advertiser != null && server.adapter.isMultipleAdvertisementSupported());
                server.running = true;
                // Bumped on every setup; callbacks carrying an older generation, as
                // DeferredCallback compares its token, are ignored.
                server.generation++;
                final SharedPreferences preferences = context.getSharedPreferences("mirror-settings", Context.MODE_PRIVATE);
                // The name is saved only when it is not already "-vaultmirror-", so a second setup
                // does not overwrite the saved name with the mirror name; a null or empty current
                // name is rejected.
                if (!"-vaultmirror-".equals(server.adapter.getName())) {
                    final String existing = server.adapter.getName();
                    PinPairing.check("MIRROR_NAME", existing != null && !existing.isEmpty());
                    preferences.edit().putString("bluetooth-name-before", existing).apply();
                    PinPairing.check("MIRROR_NAME", server.adapter.setName("-vaultmirror-"));
                }
                // Copied to a local so the callback adapter keeps the generation current at open
                // time.
                final int capturedGeneration = server.generation;
                server.gattServer = manager.openGattServer(context, new GattServerCallbackAdapter(server, capturedGeneration));
                PinPairing.check("MIRROR_UNAVAILABLE", server.gattServer != null);
                final BluetoothGattService service = new BluetoothGattService(BleMirrorServer.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                // The server accepts acknowledged writes (PROPERTY_WRITE), unlike the firmware
                // client side, which writes without response.
                final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleMirrorServer.WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
                service.addCharacteristic(write);
                // Replies go out as indications, so the client needs read and write access to the
                // descriptor to enable them.
                server.characteristic = new BluetoothGattCharacteristic(BleMirrorServer.NOTIFY_UUID,
                    BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    0);
                final BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(BleMirrorServer.CCC_DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                server.characteristic.addDescriptor(descriptor);
                service.addCharacteristic(server.characteristic);
                // addService reports its outcome later through the server callback; advertising is
                // not started here.
                PinPairing.check("MIRROR_UNAVAILABLE", server.gattServer.addService(service));
            } catch (Exception error) {
                server.fail(BleMirrorServer.errorCode(error));
            }
            break;
        }
        default:
            server.frameAssembler.maxLength = 131072;
            break;
        }
    }
}
