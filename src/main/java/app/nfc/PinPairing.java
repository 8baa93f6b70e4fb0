/*
 * Generates a P-256 key pair, a random session id and a random nonce for a six-digit PIN pairing,
 * then turns one accepted QR payload into an encrypted SecureSession. The constructor never sets
 * pinSalt, peerPublicKey, readyAt or state, so these must be filled in before acceptQr runs, and
 * acceptQr also needs state 2. acceptQr checks the payload, runs ECDH against peerPublicKey,
 * passes the result to deriveKeys and then wipes the key material and the PIN. Every rejection
 * goes through check and surfaces as a SecurityException carrying a short code.
 */
package app.nfc;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class PinPairing {

    public KeyPair keyPair;
    public String pin;
    public final String sessionId;
    public final String publicKeyHex;
    public final String nonce;
    public byte[] pinSalt;
    public PublicKey peerPublicKey;
    // Encrypted channel keyed from the ECDH secret once the QR code has been accepted.
    public SecureSession channel;
    public long readyAt;
    public int retryCount;
    public int state;

    public PinPairing(String pin) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        SecureRandom random = new SecureRandom();
        // Exactly six ASCII digits are required; anything else throws MIRROR_PIN before any key is
        // generated.
        check("MIRROR_PIN", pin.matches("[0-9]{6}"));
        this.pin = pin;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        keyPair = generator.generateKeyPair();
        byte[] sessionIdBytes = new byte[16];
        random.nextBytes(sessionIdBytes);
        sessionId = toHex(sessionIdBytes);
        byte[] nonceBytes = new byte[16];
        random.nextBytes(nonceBytes);
        nonce = toHex(nonceBytes);
        ECPoint point = ((ECPublicKey) keyPair.getPublic()).getW();
        // BigInteger.toByteArray can return 33 bytes with a leading sign zero, or fewer than 32
        // for a small coordinate, so the last bytes are copied right-aligned into a zeroed buffer.
        // A 33-byte array is copied from index 1 to offset 0, and a 31-byte array to offset 1,
        // which leaves one leading zero.
        byte[] x = new byte[32];
        byte[] xBytes = point.getAffineX().toByteArray();
        System.arraycopy(xBytes, Math.max(0, xBytes.length - 32), x, Math.max(0, 32 - xBytes.length), Math.min(32, xBytes.length));
        String xHex = toHex(x);
        byte[] y = new byte[32];
        byte[] yBytes = point.getAffineY().toByteArray();
        System.arraycopy(yBytes, Math.max(0, yBytes.length - 32), y, Math.max(0, 32 - yBytes.length), Math.min(32, yBytes.length));
        String yHex = toHex(y);
        // This is the uncompressed point encoding: the 04 marker followed by the 32-byte X and Y,
        // 130 hex characters in all.
        publicKeyHex = "04" + xHex + yHex;
    }

    public final byte[] acceptQr(String encoded) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The elapsed milliseconds since readyAt, measured on the nanoTime clock, must be under
        // 120000, a two-minute window.
        check("MIRROR_EXPIRED", state == 2 && ((System.nanoTime() - readyAt) / 1000000L) < 120000L);
        // The length cap limits work before decoding, and the 14 characters stripped below are the
        // required prefix.
        check("MIRROR_QR", encoded.startsWith("examplecorp:1:") && encoded.length() <= 1024);
        JSONObject payload = new JSONObject(new String(decodeQr(encoded.substring(14)), StandardCharsets.UTF_8));
        requireKeys(payload, "v", "sid", "h", "k");
        // h must be the SHA-256 of pinSalt written as 64 lowercase hex characters;
        // MessageDigest.isEqual compares the whole arrays.
        boolean valid = payload.getInt("v") == 1
            && sessionId.equals(payload.getString("sid"))
            && MessageDigest.isEqual(fromHex(32, payload.getString("h")), MessageDigest.getInstance("SHA-256").digest(pinSalt));
        check("MIRROR_QR", valid);
        // k is not used in the agreement; its 32 bytes become the second half of the input key
        // material in deriveKeys.
        byte[] peerEphemeral = decodeQr(payload.getString("k"));
        check("MIRROR_QR", peerEphemeral.length == 32);
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(peerPublicKey, true);
        byte[] localEphemeral = agreement.generateSecret();
        byte[] keys = null;
        try {
            keys = deriveKeys(localEphemeral, peerEphemeral, pinSalt);
            channel = new SecureSession(sessionId, keys);
        } finally {
            Arrays.fill(localEphemeral, (byte) 0);
            Arrays.fill(peerEphemeral, (byte) 0);
            if (keys != null) {
                Arrays.fill(keys, (byte) 0);
            }
            keyPair = null;
            pin = null;
            peerPublicKey = null;
        }
        // State is set only after the channel exists, so a failed derivation leaves it at 2.
        state = 3;
        return channel.encrypt(new JSONObject().put("type", "ready").put("sid", sessionId));
    }

    /**
     * Follows the HKDF extract-and-expand shape with HMAC-SHA256: the extract salt is the SHA-256
     * of pinSalt, and the input is secret followed by salt, 64 bytes. Blocks are chained as
     * HMAC(prk, previous, label, counter), and the 72 bytes take three blocks: 0–31, 32–63, and
     * the first 8 bytes of block three at 64–71. The returned array is not wiped here, so the
     * caller must clear it.
     */
    public static byte[] deriveKeys(byte[] secret, byte[] salt, byte[] pinSalt) throws InvalidKeyException, NoSuchAlgorithmException {
        check("MIRROR_KEY", secret.length == 32 && salt.length == 32);
        byte[] ikm = null;
        byte[] prk = null;
        byte[] previous = new byte[0];
        byte[] okm = new byte[72];
        try {
            ikm = new byte[64];
            System.arraycopy(secret, 0, ikm, 0, secret.length);
            System.arraycopy(salt, 0, ikm, secret.length, salt.length);
            byte[] hkdfSalt = MessageDigest.getInstance("SHA-256").digest(pinSalt);
            prk = hmacSha256(hkdfSalt, ikm);
            int offset = 0;
            int counter = 1;
            while (offset < okm.length) {
                byte[] block = hmacSha256(prk, previous, "ExampleCorp/1/key-schedule".getBytes(StandardCharsets.US_ASCII), new byte[] { (byte) counter });
                Arrays.fill(previous, (byte) 0);
                previous = block;
                int length = Math.min(block.length, okm.length - offset);
                System.arraycopy(block, 0, okm, offset, length);
                offset += length;
                counter += 1;
            }
            return okm;
        } finally {
            if (ikm != null) {
                Arrays.fill(ikm, (byte) 0);
            }
            if (prk != null) {
                Arrays.fill(prk, (byte) 0);
            }
            Arrays.fill(previous, (byte) 0);
        }
    }

    /**
     * Keys HMAC-SHA256 with the text PIN: plus the PIN, over the nonce bytes followed by the
     * session id with -pin appended.
     */
    public static byte[] pinMac(String pin, String sessionId, byte[] nonce) throws InvalidKeyException, NoSuchAlgorithmException {
        return hmacSha256(("PIN:" + pin).getBytes(StandardCharsets.UTF_8), nonce, sessionId.concat("-pin").getBytes(StandardCharsets.US_ASCII));
    }

    public static void check(String code, boolean condition) {
        if (!condition) {
            throw new SecurityException(code);
        }
    }

    public static byte[] decodeQr(String value) {
        // Only the unpadded URL-safe alphabet is allowed, with at least one character; padding and
        // standard Base64 symbols are rejected.
        check("MIRROR_QR", value.matches("[A-Za-z0-9_-]+"));
        byte[] decoded = Base64.getUrlDecoder().decode(value);
        // Re-encoding must reproduce the input exactly, so only the canonical spelling of each
        // byte sequence is accepted.
        check("MIRROR_QR", Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(value));
        return decoded;
    }

    public static byte[] fromHex(int length, String value) {
        // Accepts lowercase hex only, exactly two characters per byte; null, a wrong length or
        // uppercase throws MIRROR_FORMAT.
        check("MIRROR_FORMAT", value != null && value.length() == length * 2 && value.matches("[0-9a-f]+"));
        byte[] result = new byte[length];
        for (int index = 0; index < result.length; index += 1) {
            result[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Each key of the object is removed from the allowed set and fails if it is not there;
     * anything left in the set afterwards is a missing key. With names v, sid, h and k, an extra
     * key x fails in the loop, and a missing k fails at the end.
     */
    public static void requireKeys(JSONObject object, String... names) {
        HashSet<String> allowed = new HashSet<>(Arrays.asList(names));
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            check("MIRROR_FORMAT", allowed.remove(iterator.next()));
        }
        check("MIRROR_FORMAT", allowed.isEmpty());
    }

    public static String toHex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Masking with 255 stops sign extension, so the byte -1 prints as ff.
            builder.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return builder.toString();
    }

    public static byte[] hmacSha256(byte[] key, byte[]... parts) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) {
            mac.update(part);
        }
        return mac.doFinal();
    }
}
