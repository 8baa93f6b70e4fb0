/*
 * Stand-in for the "Original" firmware device, a BLE peripheral, on Robolectric's scanner and GATT
 * shadows. advertise() puts its advertisement (the firmware service UUID) in the scanner shadow's
 * results. When the phone connects, it exposes the service with the write characteristic and the
 * notify characteristic (with its CCC descriptor), reports the link as connected on the caller's
 * handler, and from then on sees each write the phone makes: START_FOTA:SIZE<n> is answered with
 * FOTA_READY, each data packet "VAULT:" + chunk + ":PKT<k>" is checked (prefix, packet number,
 * length) and answered with ACK:PKT<k>, FINAL_FOTA with STOPS_FOTA once all n bytes arrived, and
 * POWER_OFF is taken silently. A silent device connects but never answers.
 */
package io.lanlenix.mirror;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.nfc.FirmwareController;

import static org.robolectric.Shadows.shadowOf;

public final class FwOriginalDevice extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public final BluetoothDevice device;
    public final boolean silent;
    public final BluetoothGattService service = new BluetoothGattService(FirmwareController.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(FirmwareController.WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    public final BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(FirmwareController.NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    /** The firmware image as the device took it in, packet by packet. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public int size = -1;
    public volatile boolean poweredOff;
    private BluetoothGattCallback phone;
    private BluetoothGatt gatt;
    private Handler handler;

    private FwOriginalDevice(String address, boolean silent) {
        this.silent = silent;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(FirmwareController.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeCharacteristic);
        service.addCharacteristic(notifyCharacteristic);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** Starts advertising the firmware service, so a scan with the service filter finds it. */
    public static FwOriginalDevice advertise(String address, boolean silent) {
        FwOriginalDevice original = new FwOriginalDevice(address, silent);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(FirmwareController.SERVICE_UUID.getLeastSignificantBits()).putLong(FirmwareController.SERVICE_UUID.getMostSignificantBits());
        byte[] advertisement = new byte[21];
        advertisement[0] = 2; advertisement[1] = 0x01; advertisement[2] = 0x06;
        advertisement[3] = 17; advertisement[4] = 0x07;
        System.arraycopy(uuid.array(), 0, advertisement, 5, 16);
        ScanResult result = new ScanResult(original.device, ScanRecord.parseFromBytes(advertisement), -50, 0L);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        return original;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt connection) {
        gatt = connection;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        phone = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        // The link comes up after connectGatt returns, on the thread that asked for it.
        handler = new Handler(Looper.myLooper());
        handler.post(() -> phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { phone.onConnectionStateChange(g, status, state); }
    @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) { phone.onPhyUpdate(g, tx, rx, status); }
    @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { phone.onMtuChanged(g, mtu, status); }
    @Override public void onServicesDiscovered(BluetoothGatt g, int status) { phone.onServicesDiscovered(g, status); }
    @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { phone.onDescriptorWrite(g, d, status); }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] value = c.getValue().clone();
        phone.onCharacteristicWrite(g, c, status);
        String reply = silent ? null : answer(value);
        if (reply != null) handler.post(() -> phone.onCharacteristicChanged(gatt, notifyCharacteristic, reply.getBytes(StandardCharsets.UTF_8)));
    }

    private String answer(byte[] value) {
        String text = new String(value, StandardCharsets.UTF_8);
        Matcher start = Pattern.compile("VAULT:START_FOTA:SIZE(\\d+).*").matcher(text);
        if (start.matches()) { size = Integer.parseInt(start.group(1)); return "FOTA_READY"; }
        if (text.equals("VAULT:FINAL_FOTA")) return received.size() == size ? "STOPS_FOTA" : "ERROR";
        if (text.equals("VAULT:POWER_OFF")) { poweredOff = true; return null; }
        int k = received.size() / 256 + 1;
        String suffix = String.format(Locale.ROOT, ":PKT%05d", k);
        int length = value.length - 15;
        if (size < 0 || length < 1 || length > 256 || !text.startsWith("VAULT:")
                || !new String(value, value.length - 9, 9, StandardCharsets.US_ASCII).equals(suffix)) return "NACK";
        received.write(value, 6, length);
        return "ACK" + suffix;
    }
}
