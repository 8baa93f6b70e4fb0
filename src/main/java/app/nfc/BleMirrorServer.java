/*
 * The phone side of the mirror transport: a BLE GATT server with one write characteristic for the
 * desktop's frames and one indicate characteristic for the phone's frames, run on its own handler
 * thread. A generation number, raised by every setup, lets callbacks from an earlier server drop
 * out. Outgoing frames get a 4-byte big-endian length and are sent as indications of at most
 * min(MTU - 3, 512) bytes, one at a time. Any failure resets the server and fails the session.
 */
package app.nfc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.SystemClock;

import io.lanlenix.mirror.MainActivity;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;

public final class BleMirrorServer {
    public static final UUID SERVICE_UUID = UUID.fromString("d520e554-8677-4fdb-8f17-40b88ac4336b");
    public static final UUID WRITE_UUID = UUID.fromString("d520e555-8677-4fdb-8f17-40b88ac4336b");
    public static final UUID NOTIFY_UUID = UUID.fromString("d520e556-8677-4fdb-8f17-40b88ac4336b");
    public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final MainActivity activity;
    public final SigningRequest bridge;
    public final HandlerThread bleThread = new HandlerThread("NorthwindRelay-Ble");
    public final Handler handler;
    public final FrameAssembler frameAssembler = new FrameAssembler(this);
    // MTUs reported by devices that have not subscribed yet, at most 8.
    public final LinkedHashMap<BluetoothDevice, Integer> pendingMtus = new LinkedHashMap<>();
    public final ArrayDeque<QueuedFrame> sendQueue = new ArrayDeque<>();
    public boolean running, failed, notifyEnabled, subscribedOnce, awaitingAck;
    public int generation, mtu = 23, queuedBytes;
    public long lastUpdate;
    public BluetoothAdapter adapter;
    public BluetoothLeAdvertiser advertiser;
    public BluetoothGattServer gattServer;
    public BluetoothGattCharacteristic characteristic;
    public BluetoothDevice device;
    public AdvertiseStartCallback advertiseCallback;
    public MirrorTimeoutTask advertiseTimeout, indicationTimeout;

    public BleMirrorServer(MainActivity activity, SigningRequest bridge) {
        this.activity = activity;
        this.bridge = bridge;
        bleThread.start();
        handler = new Handler(bleThread.getLooper());
    }

    /**
     * Codes raised through PinPairing.check (MIRROR_ followed by capitals) are kept; any other
     * SecurityException is a missing permission, and everything else means Bluetooth is unusable.
     */
    public static String errorCode(Exception e) {
        if (!(e instanceof SecurityException)) return "MIRROR_UNAVAILABLE";
        return e.getMessage() != null && e.getMessage().matches("MIRROR_[A-Z_]{1,40}") ? e.getMessage() : "MIRROR_PERMISSION";
    }

    /**
     * Marks the peer as seen, at most once a second; without it the session expires ten minutes
     * after it started.
     */
    public static void throttleUpdate(BleMirrorServer server) {
        long now = SystemClock.elapsedRealtime();
        if (now - server.lastUpdate < 1_000L) return;
        server.lastUpdate = now;
        ((MirrorSession) server.bridge.connection).lastSeen = now;
    }

    /**
     * Gives the adapter back the name saved before the mirror renamed it, also after a crash.
     * Without the connect permission the name cannot be read, and nothing happens.
     */
    public static void restoreAdapterName(Context context) {
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            String saved = context.getSharedPreferences("mirror-settings", Context.MODE_PRIVATE).getString("bluetooth-name-before", null);
            if (adapter != null && saved != null && "-vaultmirror-".equals(adapter.getName())) adapter.setName(saved);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * The service UUID goes in the advertisement and the adapter name in the scan response: with
     * the 128-bit UUID both do not fit in 31 bytes. A start that throws is retried twice, a second
     * apart.
     */
    public void startAdvertising(int generation, int attempt) {
        if (!running || generation != this.generation) return;
        try {
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true).setTimeout(0).build();
            AdvertiseData data = new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
            AdvertiseData scanResponse = new AdvertiseData.Builder().setIncludeDeviceName(true).build();
            advertiseCallback = new AdvertiseStartCallback(this, generation);
            advertiser.startAdvertising(settings, data, scanResponse, advertiseCallback);
            advertiseTimeout = new MirrorTimeoutTask(this, generation, 0);
            handler.postDelayed(advertiseTimeout, 120_000L);
        } catch (Exception e) {
            if (attempt < 2) handler.postDelayed(new DeferredCallback(this, generation, attempt, 0), 1_000L);
            else fail("MIRROR_ADVERTISE");
        }
    }

    /**
     * The caller zeroes frame afterwards, so the length-prefixed copy is queued on the BLE thread.
     */
    public void enqueue(byte[] frame, TaskCallback callback) {
        byte[] framed = new byte[frame.length + 4];
        ByteBuffer.wrap(framed).putInt(frame.length).put(frame);
        handler.post(new NfcTask(this, framed, callback, 8));
    }

    /**
     * Indicates the next piece of the head buffer when the peer is subscribed and no confirmation
     * is awaited; the confirmation (MirrorCallbackTask kind 1) calls this again.
     */
    @SuppressWarnings("deprecation")
    public void sendNextChunk() {
        QueuedFrame head = sendQueue.peek();
        if (!running || device == null || !notifyEnabled || awaitingAck || head == null) return;
        byte[] chunk = Arrays.copyOfRange(head.data, head.sent, Math.min(head.data.length, head.sent + Math.min(mtu - 3, 512)));
        try {
            boolean sent;
            if (Build.VERSION.SDK_INT >= 33) {
                sent = BleGattHelper.notifyCharacteristic(gattServer, device, characteristic, chunk) == 0;
            } else {
                characteristic.setValue(chunk);
                sent = gattServer.notifyCharacteristicChanged(device, characteristic, true);
            }
            PinPairing.check("MIRROR_INDICATION_FAILED", sent);
            head.sent += chunk.length;
            awaitingAck = true;
            indicationTimeout = new MirrorTimeoutTask(this, generation, 1);
            handler.postDelayed(indicationTimeout, 10_000L);
        } catch (Exception e) {
            fail(errorCode(e));
        } finally {
            Arrays.fill(chunk, (byte) 0);
        }
    }

    /**
     * Only the first failure counts: the server is reset and the session fails with code.
     */
    public void fail(String code) {
        if (failed) return;
        failed = true;
        reset();
        ((MirrorSession) bridge.connection).handler.post(new SessionEventTask(bridge, bridge.step, code, 1));
    }

    /**
     * Stops advertising and the GATT server, wipes queued and partly assembled frames and gives
     * the adapter its name back. The thread keeps running; TaskRunner kind 7 ends it.
     */
    public void reset() {
        running = false;
        try {
            if (advertiser != null && advertiseCallback != null) advertiser.stopAdvertising(advertiseCallback);
        } catch (Exception ignored) {
        }
        advertiseCallback = null;
        if (advertiseTimeout != null) handler.removeCallbacks(advertiseTimeout);
        if (indicationTimeout != null) handler.removeCallbacks(indicationTimeout);
        advertiseTimeout = indicationTimeout = null;
        try {
            if (gattServer != null) {
                gattServer.clearServices();
                gattServer.close();
            }
        } catch (Exception ignored) {
        }
        gattServer = null;
        device = null;
        notifyEnabled = subscribedOnce = awaitingAck = false;
        for (QueuedFrame item : sendQueue) Arrays.fill(item.data, (byte) 0);
        sendQueue.clear();
        queuedBytes = 0;
        pendingMtus.clear();
        if (frameAssembler.body != null) Arrays.fill(frameAssembler.body, (byte) 0);
        frameAssembler.body = null;
        frameAssembler.headerFill = frameAssembler.bodyFill = 0;
        restoreAdapterName(activity);
    }
}
