/*
 * Stand-in for the desktop app of the mirror, the BLE central that pairs with the phone and sends
 * it requests (README "Mirror protocol"). It drives the GATT server the app opened through the
 * callback Robolectric's ShadowBluetoothGattServer keeps: connects, exchanges the MTU, subscribes to
 * indications, writes length-prefixed frames in pieces of at most MTU - 3 bytes, reassembles the
 * indications it receives and confirms each one. It does its own crypto: a P-256 key pair, ECDH,
 * the PIN HMAC, HKDF-SHA256 and AES-256-GCM with its own counters.
 * Two shadows stand in for the phone's Bluetooth stack where Robolectric's do nothing:
 *  - Radio (BluetoothGattServer): answers addService with onServiceAdded, reports responses as sent
 *    and captures indications;
 *  - Air (BluetoothLeAdvertiser): takes the four-argument start (advertisement plus scan response),
 *    refuses data over 31 bytes as the stack does, and reports the start to the callback.
 */
package io.lanlenix.mirror;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;

import app.nfc.BleMirrorServer;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import static org.robolectric.Shadows.shadowOf;

public final class MirrorDesktop {
    static final HexFormat HEX = HexFormat.of();
    final MainActivity activity;
    final BleMirrorServer server;
    final BluetoothDevice device;
    /** Messages the phone sent, decrypted once the channel exists, oldest first. */
    final ArrayDeque<JSONObject> inbox = new ArrayDeque<>();
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    final KeyPair keys;
    final SecureRandom random = new SecureRandom();
    int mtu = 23, requests;
    /** Sizes of the indications received, to check they fit the MTU. */
    int largestIndication;
    String sid, phoneKey;
    byte[] nonce, salt, okm;
    long sent, seen;

    /** A desktop in range of the phone whose session is running. */
    MirrorDesktop(MainActivity activity, String address) throws Exception {
        this.activity = activity;
        server = activity.controller.transport;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
    }

    BluetoothGattServerCallback gatt() {
        return ((ShadowBluetoothGattServer) Shadow.extract(server.gattServer)).getGattServerCallback();
    }

    BluetoothGattCharacteristic notifyCharacteristic() {
        return server.gattServer.getService(BleMirrorServer.SERVICE_UUID).getCharacteristic(BleMirrorServer.NOTIFY_UUID);
    }

    /** Connects, asks for an MTU and subscribes to indications with 02 00. */
    void subscribe(int mtu) {
        gatt().onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED);
        gatt().onMtuChanged(device, mtu);
        this.mtu = Math.min(mtu, 517);
        gatt().onDescriptorWriteRequest(device, 1, notifyCharacteristic().getDescriptor(BleMirrorServer.CCC_DESCRIPTOR_UUID),
                false, true, 0, new byte[]{2, 0});
        pump();
    }

    void disconnect() {
        gatt().onConnectionStateChange(device, 0, BluetoothProfile.STATE_DISCONNECTED);
        pump();
    }

    /** Writes bytes to the write characteristic in pieces of at most MTU - 3. */
    void write(byte[] bytes) {
        BluetoothGattCharacteristic write = server.gattServer.getService(BleMirrorServer.SERVICE_UUID).getCharacteristic(BleMirrorServer.WRITE_UUID);
        for (int at = 0; at < bytes.length; at += mtu - 3) {
            gatt().onCharacteristicWriteRequest(device, 2, write, false, true, 0, Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + mtu - 3)));
        }
        pump();
    }

    static byte[] frame(byte[] payload) {
        return ByteBuffer.allocate(4 + payload.length).putInt(payload.length).put(payload).array();
    }

    /** A plain frame: the marker 0, then the message's JSON. */
    static byte[] plain(JSONObject message) {
        byte[] json = message.toString().getBytes(StandardCharsets.UTF_8);
        return frame(ByteBuffer.allocate(1 + json.length).put((byte) 0).put(json).array());
    }

    void send(JSONObject message) throws Exception {
        write(frame(seal(message)));
    }

    byte[] seal(JSONObject message) throws Exception {
        long counter = ++sent;
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, 0, 64, counter).doFinal(message.toString().getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(9 + sealed.length).put((byte) 1).putLong(counter).put(sealed).array();
    }

    Cipher cipher(int mode, int key, int salt, long counter) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(okm, key, 32, "AES"),
                new GCMParameterSpec(128, ByteBuffer.allocate(12).put(okm, salt, 4).putLong(counter).array()));
        cipher.updateAAD(sid.getBytes(StandardCharsets.US_ASCII));
        return cipher;
    }

    /** The next message from the phone, or null. */
    JSONObject next() {
        pump();
        return inbox.poll();
    }

    /** Reads the phone's hello and answers with the desktop's public key. */
    void hello() throws Exception {
        JSONObject hello = next();
        if (!hello.getString("type").equals("hello")) throw new AssertionError(hello);
        sid = hello.getString("sid");
        phoneKey = hello.getString("pub");
        nonce = HEX.parseHex(hello.getString("nonce"));
        write(plain(new JSONObject().put("type", "hello").put("pub", pub())));
    }

    /** The desktop's public key as its hello carries it: 04, then X and Y in 32 bytes each. */
    String pub() {
        ECPoint point = ((ECPublicKey) keys.getPublic()).getW();
        return "04" + fixed(point.getAffineX()) + fixed(point.getAffineY());
    }

    static String fixed(BigInteger coordinate) {
        String hex = coordinate.toString(16);
        return "0".repeat(64 - hex.length()) + hex;
    }

    /** Sends the proof of a PIN the user typed; returns the phone's answer. */
    boolean pin(String pin) throws Exception {
        salt = new byte[32];
        random.nextBytes(salt);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(("PIN:" + pin).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        mac.update(nonce);
        byte[] proof = mac.doFinal((sid + "-pin").getBytes(StandardCharsets.US_ASCII));
        write(plain(new JSONObject().put("type", "pin").put("salt", HEX.formatHex(salt)).put("mac", HEX.formatHex(proof))));
        JSONObject answer = next();
        return answer != null && answer.getBoolean("ok");
    }

    /** The pairing QR the desktop shows; the channel keys follow from it. */
    String qr() throws Exception {
        byte[] k = new byte[32];
        random.nextBytes(k);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        byte[] saltHash = MessageDigest.getInstance("SHA-256").digest(salt);
        String json = new JSONObject().put("v", 1).put("sid", sid).put("h", HEX.formatHex(saltHash)).put("k", url.encodeToString(k)).toString();
        byte[] point = HEX.parseHex(phoneKey);
        ECPublicKeySpec spec = new ECPublicKeySpec(new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(point, 33, 65))), ((ECPublicKey) keys.getPublic()).getParams());
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(keys.getPrivate());
        agreement.doPhase(java.security.KeyFactory.getInstance("EC").generatePublic(spec), true);
        byte[] ikm = ByteBuffer.allocate(64).put(agreement.generateSecret()).put(k).array();
        // HKDF-SHA256 (RFC 5869), 72 bytes.
        byte[] prk = hmac(saltHash, ikm);
        okm = new byte[72];
        byte[] block = new byte[0];
        for (int at = 0, counter = 1; at < 72; at += 32, counter++) {
            block = hmac(prk, ByteBuffer.allocate(block.length + 27).put(block)
                    .put("ExampleCorp/1/key-schedule".getBytes(StandardCharsets.US_ASCII)).put((byte) counter).array());
            System.arraycopy(block, 0, okm, at, Math.min(32, 72 - at));
        }
        return "examplecorp:1:" + url.encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** Reads the phone's "ready" frame and confirms it. */
    void confirm() throws Exception {
        JSONObject ready = next();
        if (!ready.getString("type").equals("ready") || !ready.getString("sid").equals(sid)) throw new AssertionError(ready);
        send(new JSONObject().put("type", "confirm").put("sid", sid));
    }

    /** Sends a request with a fresh id; returns the id. */
    String request(JSONObject message) throws Exception {
        String id = "req-" + ++requests;
        send(message.put("id", id));
        return id;
    }

    /**
     * Runs the app's threads until nothing moves: each indication the phone sent is taken off the
     * air, added to the stream and confirmed.
     */
    void pump() {
        for (int quiet = 0; quiet < 3; ) {
            idle(Looper.getMainLooper());
            idle(activity.controller.worker.getLooper());
            idle(server.bleThread.getLooper());
            byte[] chunk = Radio.air.poll();
            if (chunk == null) {
                quiet++;
                continue;
            }
            quiet = 0;
            largestIndication = Math.max(largestIndication, chunk.length);
            stream.writeBytes(chunk);
            gatt().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
            read();
        }
    }

    static void idle(Looper looper) {
        try {
            if (looper != null && looper.getThread().isAlive()) shadowOf(looper).idle();
        } catch (IllegalStateException quit) {
            // The session or scanner closed and its thread is quitting.
        }
    }

    void read() {
        byte[] bytes = stream.toByteArray();
        int at = 0;
        while (bytes.length - at >= 4) {
            int length = ByteBuffer.wrap(bytes, at, 4).getInt();
            if (bytes.length - at - 4 < length) break;
            byte[] payload = Arrays.copyOfRange(bytes, at + 4, at + 4 + length);
            at += 4 + length;
            try {
                if (payload[0] == 0) {
                    inbox.add(new JSONObject(new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8)));
                } else {
                    long counter = ByteBuffer.wrap(payload, 1, 8).getLong();
                    if (counter <= seen) throw new AssertionError("counter");
                    seen = counter;
                    inbox.add(new JSONObject(new String(cipher(Cipher.DECRYPT_MODE, 32, 68, counter)
                            .doFinal(payload, 9, payload.length - 9), StandardCharsets.UTF_8)));
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        stream.reset();
        stream.write(bytes, at, bytes.length - at);
    }

    @Implements(BluetoothGattServer.class)
    public static class Radio extends ShadowBluetoothGattServer {
        /** Indications sent by the app, taken by the desktop. */
        static final ConcurrentLinkedQueue<byte[]> air = new ConcurrentLinkedQueue<>();

        @Implementation
        protected boolean addService(BluetoothGattService service) {
            boolean added = super.addService(service);
            getGattServerCallback().onServiceAdded(added ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, service);
            return added;
        }

        /** Robolectric's shadow records the response but reports the stack's failure to send it. */
        @Implementation
        protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
            super.sendResponse(device, requestId, status, offset, value);
            return true;
        }

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm, byte[] value) {
            if (value.length > 512) throw new IllegalArgumentException("notification should not be longer than max length of an attribute value");
            air.add(value.clone());
            return BluetoothStatusCodes.SUCCESS;
        }

        @Resetter
        public static void clear() {
            air.clear();
        }
    }

    @Implements(BluetoothLeAdvertiser.class)
    public static class Air extends ShadowBluetoothLeAdvertiser {
        static AdvertiseData data, scanResponse;

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scanResponse, AdvertiseCallback callback) {
            Air.data = data;
            Air.scanResponse = scanResponse;
            Handler main = new Handler(Looper.getMainLooper());
            if (bytes(data, settings.isConnectable()) > 31 || bytes(scanResponse, false) > 31)
                main.post(() -> callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE));
            else main.post(() -> callback.onStartSuccess(settings));
        }

        /** Legacy payload size: flags, the 128-bit service UUIDs and the complete local name. */
        static int bytes(AdvertiseData data, boolean connectable) {
            if (data == null) return 0;
            int size = connectable ? 3 : 0;
            if (!data.getServiceUuids().isEmpty()) size += 2 + 16 * data.getServiceUuids().size();
            if (data.getIncludeDeviceName()) size += 2 + BluetoothAdapter.getDefaultAdapter().getName().length();
            return size;
        }

        @Resetter
        public static void clear() {
            data = scanResponse = null;
        }
    }
}
