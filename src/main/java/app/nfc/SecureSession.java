/*
 * The paired channel over the 72 bytes from PinPairing.deriveKeys: bytes 0-31 are the AES-256 key
 * for desktop-to-phone frames, 32-63 the key for phone-to-desktop frames, 64-67 and 68-71 the IV
 * salts in the same order. A frame is the version byte 1, an 8-byte big-endian counter and the
 * AES-GCM ciphertext with its 16-byte tag; the IV is salt and counter, the associated data the
 * session id. Counters start at 1 and must rise. Once MirrorSession wipes key, both directions
 * refuse with MIRROR_SESSION.
 */
package app.nfc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class SecureSession {
    public final String sessionId;
    public byte[] key;
    public long sent, received;

    public SecureSession(String sessionId, byte[] okm) {
        this.sessionId = sessionId;
        // The caller wipes okm right after, so the key material is copied.
        key = okm.clone();
    }

    public synchronized byte[] encrypt(JSONObject message) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PinPairing.check("MIRROR_SESSION", key != null);
        byte[] plain = message.toString().getBytes(StandardCharsets.UTF_8);
        try {
            long counter = ++sent;
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, 32, 68, counter).doFinal(plain);
            return ByteBuffer.allocate(9 + sealed.length).put((byte) 1).putLong(counter).put(sealed).array();
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    public synchronized JSONObject decrypt(byte[] frame) throws GeneralSecurityException, JSONException {
        PinPairing.check("MIRROR_SESSION", key != null);
        PinPairing.check("MIRROR_FRAME", frame.length > 25 && frame[0] == 1);
        long counter = ByteBuffer.wrap(frame, 1, 8).getLong();
        PinPairing.check("MIRROR_REPLAY", counter > received);
        byte[] plain;
        try {
            plain = cipher(Cipher.DECRYPT_MODE, 0, 64, counter).doFinal(frame, 9, frame.length - 9);
        } catch (BadPaddingException e) {
            throw new SecurityException("MIRROR_DECRYPT");
        }
        try {
            received = counter;
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    private Cipher cipher(int mode, int keyOffset, int saltOffset, long counter) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] iv = ByteBuffer.allocate(12).put(key, saltOffset, 4).putLong(counter).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, keyOffset, 32, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(sessionId.getBytes(StandardCharsets.US_ASCII));
        return cipher;
    }
}
