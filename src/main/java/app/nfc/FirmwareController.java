/*
 * Runs a firmware update of a BLE peripheral. onScanResult takes the first device named "-vault-"
 * or advertising SERVICE_UUID and connects with the workerThread handler, so GATT callbacks and
 * scheduled tasks share its one thread. FirmwareGattCallback negotiates the link and enables
 * notifications, then AckRetryTask repeats the start command through retryStart until onReply sees
 * the device ready. After that, sendNextPacket and onReply alternate: one framed chunk of up to
 * 256 bytes is written, the reply is awaited, then the next chunk or the final command follows.
 * Once transfer.stopped is set, sendPowerOff ends the session; fail and release end it for good.
 */
package app.nfc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.SystemClock;

import app.activity.StepGroup;

import io.lanlenix.mirror.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public final class FirmwareController {
    public static final UUID SERVICE_UUID = UUID.fromString("96480933-0cec-432a-b437-f789534a8788");
    public static final UUID WRITE_UUID = UUID.fromString("96480933-0cec-432a-b437-f789534a8789");
    public static final UUID NOTIFY_UUID = UUID.fromString("96480933-0cec-432a-b437-f789534a878a");
    /**
     * Descriptor on the notify characteristic written with ENABLE_NOTIFICATION_VALUE to turn
     * replies on.
     */
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final FirmwareTransfer transfer;
    public final Context context;
    public final StepGroup host;
    public final Handler handler;
    public final HandlerThread workerThread = new HandlerThread("VaultMirror-Firmware");

    public FirmwareController(MainActivity activity, FirmwareBuffer holder, StepGroup host) {
        context = activity.getApplicationContext();
        this.host = host;
        // A clone, since release zero-fills transfer.firmware; clearing the copy leaves the
        // holder's bytes alone.
        transfer = new FirmwareTransfer(holder.getData().clone());
        // The thread must be started before getLooper, which otherwise returns null.
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    public BluetoothAdapter adapter;
    public BluetoothLeScanner scanner;
    public BluetoothGatt gatt;
    public BluetoothDevice device;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Cleared by release; every entry point returns once it is false.
     */
    public boolean active;
    public boolean receiverRegistered;
    public boolean notifyEnabled;
    /**
     * At most one write is in flight: set by writePacket, cleared on completion, on rejection or
     * exception, or by the disconnect path.
     */
    public boolean writePending;
    public boolean pairing;
    public boolean mtuRequested;
    /**
     * Set once power-off is sent; afterwards isCurrentGatt rejects every callback and no further
     * packet is written.
     */
    public boolean aborted;
    public int startAttempts;
    public int writeSeq;
    /**
     * -1 is never a computed percentage, so the first progress report after ready always goes out.
     */
    public int lastPercent = -1;
    public long lastProgressTime;
    public int scanCount;
    public int nameSeenCount;
    public int initialReplies;

	public static void onScanResult(final FirmwareController owner, final ScanResult result) {
        // Only the first match is used; device stays set for the rest of the session.
        if (!owner.active || owner.device != null) return;
        try {
            owner.scanCount++;
            final ScanRecord record = result.getScanRecord();
            final String advertisedName = record == null ? null : record.getDeviceName();
            final String deviceName = result.getDevice().getName();
            // Counts results carrying any name, matching or not, alongside scanCount.
            if (advertisedName != null || deviceName != null) owner.nameSeenCount++;
            // Names match case-insensitively after trimming, from either the advertisement or the
            // device; a name match or the service UUID alone is enough.
            final boolean nameMatch = (advertisedName != null && advertisedName.trim().equalsIgnoreCase("-vault-")) ||
                (deviceName != null && deviceName.trim().equalsIgnoreCase("-vault-"));
            final boolean serviceMatch = record != null && record.getServiceUuids() != null &&
                record.getServiceUuids().contains(new ParcelUuid(SERVICE_UUID));
            if (!nameMatch && !serviceMatch) return;
            owner.log(serviceMatch ? "original-found service" : "original-found name");
            owner.device = result.getDevice();
            owner.scanner.stopScan(owner.scanCallback);
            owner.updateStatus("pairing", null);
            owner.log("original-connect");
            owner.log("original-bond-initial " + owner.device.getBondState());
            // autoConnect false, LE transport, 1M PHY, and the handler overload, so GATT callbacks
            // run on workerThread.
            owner.gatt = owner.device.connectGatt(owner.context, false, owner.gattCallback,
                BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, owner.handler);
            // A null gatt means the connection could not even be started.
            if (owner.gatt == null) owner.fail("BLE_CONNECT");
            else owner.handler.postDelayed(new BleScanTask(owner, 6), 90_000L);
        } catch (SecurityException error) {
            owner.fail("MIRROR_PERMISSION");
        } catch (Exception error) {
            owner.fail("BLE_CONNECT");
        }
    }

	public static boolean isCurrentGatt(final FirmwareController owner, final BluetoothGatt candidate) {
        // An identity comparison: events for any other BluetoothGatt are dropped.
        return owner.active && !owner.aborted && candidate == owner.gatt;
    }

	public static void requestMtu(final FirmwareController owner) {
        if (!owner.active || owner.mtuRequested) return;
        // Set before the call, so a failed request is never retried; this class never clears it.
        owner.mtuRequested = true;
        try {
            if (!owner.gatt.requestMtu(300)) owner.fail("BLE_MTU");
        } catch (Exception error) {
            owner.fail("BLE_MTU");
        }
    }

    /**
     * transfer.onResponse advances the transfer; an exception with message BLE_SEQUENCE is
     * reported under that code, any other under BLE_RESPONSE.
     */
    public static void onReply(final FirmwareController owner, byte[] value) {
        if (value == null) { owner.fail("BLE_RESPONSE"); return; }
        final FirmwareTransfer transfer = owner.transfer;
        try {
            // Logs the sizes of only the first three replies before ready.
            if (!transfer.readyReceived && ++owner.initialReplies <= 3) owner.log("original-initial-reply-bytes " + value.length);
            final boolean wasReady = transfer.readyReceived;
            transfer.onResponse(value);
            if (transfer.readyReceived && !wasReady) {
                // The first ready reply cancels the start-command loop.
                owner.handler.removeCallbacks(owner.retryTask);
                owner.log("original-ready");
            }
            owner.sendNextPacket();
            // sendNextPacket may have led to fail or power-off, and then no progress is reported.
            if (!owner.active || owner.aborted) return;
            final byte[] firmware = transfer.firmware;
            // The sum is cast to long before multiplying by 100. Example: 1000-byte firmware,
            // ackedPacket 2: min(1000, 512) = 512, 51200 / 1000 = 51; at ackedPacket 4 the cap
            // gives 1000, so 100.
            final int percent = (int)((long)Math.min(firmware.length, transfer.ackedPacket * 256) * 100L / firmware.length);
            final long now = SystemClock.elapsedRealtime();
            // After the final command every reply reports finishing; before that, sending is
            // reported only when the percentage changes or 500 ms have passed.
            if (transfer.lastPacketSent) owner.updateStatus("finishing", null);
            else if (transfer.readyReceived && (percent != owner.lastPercent ||
                    now - owner.lastProgressTime >= 500L)) {
                owner.lastPercent = percent;
                owner.lastProgressTime = now;
                owner.updateStatus("sending", null);
            }
        } catch (Exception error) {
            owner.fail("BLE_SEQUENCE".equals(error.getMessage()) ? "BLE_SEQUENCE" : "BLE_RESPONSE");
        }
    }

	public static void retryStart(final FirmwareController owner) {
        // Returns without counting an attempt while notifications are off or a write is pending.
        if (!owner.active || !owner.notifyEnabled || owner.writePending || owner.transfer.readyReceived) return;
        // At AckRetryTask's 500 ms pace, 180 attempts take about 90 seconds.
        if (++owner.startAttempts > 180) {
            owner.fail("BLE_ACK_TIMEOUT");
            return;
        }
        if (owner.startAttempts <= 3 || owner.startAttempts % 10 == 0) {
            owner.log("original-start-attempt " + owner.startAttempts);
        }
        final FirmwareTransfer transfer = owner.transfer;
        // readyReceived was already checked above, so only stopped reaches this throw; it is not
        // caught in this method.
        if (transfer.readyReceived || transfer.stopped) throw new IllegalStateException("BLE_SEQUENCE");
        transfer.active = true;
        // Start command announcing the firmware size
        final String header = "VAULT:START_FOTA:SIZE" + transfer.firmware.length + "\\+\\";
        owner.writePacket(header.getBytes(StandardCharsets.UTF_8), false);
    }

    public void release() {
        // active goes false first, so callbacks arriving during teardown are rejected.
        active = false;
        // A null token removes every pending task and message, including retries and delayed
        // checks.
        handler.removeCallbacksAndMessages(null);
        try { if (scanner != null) scanner.stopScan(scanCallback); } catch (Exception ignored) { }
        if (receiverRegistered) { try { context.unregisterReceiver(receiver); } catch (Exception ignored) { } receiverRegistered = false; }
        if (gatt != null) { try { gatt.disconnect(); } catch (Exception ignored) { } try { gatt.close(); } catch (Exception ignored) { } gatt = null; }
        // Zero-fills the firmware copy; after release the transfer cannot resume.
        Arrays.fill(transfer.firmware, (byte)0);
        // After quitSafely the handler accepts no new work, so a released controller cannot be
        // reused.
        workerThread.quitSafely();
    }

    public void sendNextPacket() {
        if (!active || writePending || aborted) return;
        if (transfer.stopped) { sendPowerOff(); return; }
        byte[] packet = null;
        // awaitingAck makes this stop-and-wait: one packet per reply.
        if (transfer.readyReceived && !transfer.awaitingAck && !transfer.stopped) {
            transfer.awaitingAck = true;
            // Once ackedPacket reaches packetCount, the final command goes instead of data, and
            // lastPacketSent marks it.
            if (transfer.ackedPacket == transfer.packetCount) {
                transfer.lastPacketSent = true;
                packet = "VAULT:FINAL_FOTA".getBytes(StandardCharsets.UTF_8);
            } else {
                transfer.nextPacket = transfer.ackedPacket + 1;
                // Example: 1000-byte firmware, ackedPacket 3: offset 768, length 232, packet 247
                // bytes ending in :PKT00004.
                final int offset = transfer.ackedPacket * 256;
                final byte[] firmware = transfer.firmware;
                final int length = Math.min(256, firmware.length - offset);
                // 6-byte prefix, firmware chunk, 9-byte packet number suffix
                packet = new byte[length + 15];
                final byte[] prefix = "VAULT:".getBytes(StandardCharsets.UTF_8);
                // %05d pads to five digits, keeping the suffix at 9 bytes up to packet 99999; the
                // copy below always takes 9 bytes.
                final byte[] suffix = String.format(Locale.ROOT, ":PKT%05d", transfer.nextPacket)
                    .getBytes(StandardCharsets.UTF_8);
                System.arraycopy(prefix, 0, packet, 0, 6);
                System.arraycopy(firmware, offset, packet, 6, length);
                System.arraycopy(suffix, 0, packet, length + 6, 9);
            }
        }
        if (packet != null) writePacket(packet, true);
    }

    public void fail(final String code) {
        // release clears active, so only the first failure is logged and reported.
        if (!active) return;
        // Once stopped, errors such as a lost link end in power-off rather than an error status.
        if (transfer.stopped) { writePending = false; sendPowerOff(); return; }
        log("original-failed " + code);
        release();
        updateStatus("error", code);
    }

    public void sendPowerOff() {
        // aborted is set right away, so this runs at most once per session.
        if (!active || aborted || !transfer.stopped || writePending) return;
        aborted = true;
        // Stops start commands from interleaving with the power-off write.
        handler.removeCallbacks(retryTask);
        log("original-final-confirmed");
        try {
            final byte[] value = "VAULT:POWER_OFF".getBytes(StandardCharsets.UTF_8);
            // writePending is not set, so onCharacteristicWrite ignores this write's completion,
            // and errors are swallowed.
            if (gatt != null && writeCharacteristic != null) {
                if (Build.VERSION.SDK_INT >= 33) BleGattHelper.writeCharacteristicNoResult(gatt, writeCharacteristic, value);
                else {
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    writeCharacteristic.setValue(value);
                    gatt.writeCharacteristic(writeCharacteristic);
                }
            }
        } catch (Exception ignored) { }
        // Posted whether or not the write went out.
        handler.postDelayed(new BleScanTask(this, 2), 180L);
    }

    public void log(final String message) {
        ((MainActivity)host.groups).controller.log(message);
    }

    public void updateStatus(final String state, final String error) {
        // Capped because the last chunk may be short: 4 acked packets of a 1000-byte firmware give
        // 1000, not 1024.
        final int sent = Math.min(transfer.firmware.length, transfer.ackedPacket * 256);
        ((MainActivity)host.groups).runOnUiThread(new DeviceStatusTask(host, host.offset, state, sent, transfer.firmware.length, error));
    }

    public void writePacket(final byte[] value, final boolean awaitPacketResponse) {
        if (!active || writePending || aborted) return;
        // Set before writing, so a second call is refused until this write completes or fails.
        writePending = true;
        // Each write gets a new number; DelayedCheckTask receives it 5 s later along with
        // awaitPacketResponse.
        final int sequence = ++writeSeq;
        try {
            final boolean accepted;
            // From API 33 the result is compared with BluetoothStatusCodes.SUCCESS; older releases
            // set the write type and value on the characteristic and get a boolean.
            if (Build.VERSION.SDK_INT >= 33) accepted = BleGattHelper.writeCharacteristic(gatt, writeCharacteristic, value)
                == BluetoothStatusCodes.SUCCESS;
            else {
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                writeCharacteristic.setValue(value);
                accepted = gatt.writeCharacteristic(writeCharacteristic);
            }
            if (!transfer.readyReceived && (startAttempts <= 3 || startAttempts % 10 == 0)) log("original-start-accepted " + (accepted ? 1 : 0));
            // writePending is cleared before fail, since a stopped transfer makes fail call
            // sendPowerOff, which needs it false.
            if (!accepted) { writePending = false; fail("BLE_WRITE"); return; }
            handler.postDelayed(new DelayedCheckTask(this, sequence, awaitPacketResponse, 1), 5000L);
        } catch (Exception error) {
            writePending = false;
            fail("BLE_WRITE");
        }
    }

    /**
     * Built during construction and bound to this controller; the callback and receiver fields are
     * used by connect, release and the handler.
     */
    public final BleScanCallback scanCallback = new BleScanCallback(this);
    public final BondStateReceiver receiver = new BondStateReceiver(this);
    public final FirmwareGattCallback gattCallback = new FirmwareGattCallback(this);
    public final AckRetryTask retryTask = new AckRetryTask(this);
}
