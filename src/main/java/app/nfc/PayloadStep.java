/*
 * Handles one complete frame from the desktop on the session thread (kind 0, the only kind). Plain
 * frames (leading zero byte) carry the pairing: the desktop's public key ("hello", hello phase to
 * PIN phase) and its proof of the PIN ("pin", PIN phase to QR phase and the "qr" screen; three
 * wrong proofs end the session). Every later frame is encrypted by the paired SecureSession: the
 * desktop's confirmation of the "ready" frame, QR and NFC requests, the answer to an NFC
 * preflight, firmware for an Original, and close. The caller zeroes the frame afterwards.
 */
package app.nfc;

import android.os.SystemClock;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;

public final class PayloadStep {
    public final int kind;
    public final SigningRequest request;
    public final byte[] frame;

    public PayloadStep(SigningRequest request, byte[] frame, int kind) {
        this.kind = kind;
        this.request = request;
        this.frame = frame;
    }

    public void execute() throws Exception {
        MirrorSession session = (MirrorSession) request.connection;
        PinPairing pairing = session.pairing;
        long now = SystemClock.elapsedRealtime();
        if (frame[0] == 0) {
            PinPairing.check("MIRROR_STATE", pairing.state == 1);
            JSONObject message = new JSONObject(new String(frame, 1, frame.length - 1, StandardCharsets.UTF_8));
            if (pairing.peerPublicKey == null) {
                // The desktop's P-256 key, 04 followed by X and Y, 130 hex characters.
                PinPairing.requireKeys(message, "type", "pub");
                PinPairing.check("MIRROR_FORMAT", message.getString("type").equals("hello"));
                byte[] point = PinPairing.fromHex(65, message.getString("pub"));
                PinPairing.check("MIRROR_FORMAT", point[0] == 4);
                var params = ((ECPublicKey) pairing.keyPair.getPublic()).getParams();
                pairing.peerPublicKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                    new BigInteger(1, Arrays.copyOfRange(point, 1, 33)), new BigInteger(1, Arrays.copyOfRange(point, 33, 65))), params));
                session.timeoutState.update(4, now);
                return;
            }
            PinPairing.requireKeys(message, "type", "salt", "mac");
            PinPairing.check("MIRROR_FORMAT", message.getString("type").equals("pin"));
            byte[] salt = PinPairing.fromHex(32, message.getString("salt"));
            byte[] expected = PinPairing.pinMac(pairing.pin, pairing.sessionId, PinPairing.fromHex(16, pairing.nonce));
            boolean valid = MessageDigest.isEqual(expected, PinPairing.fromHex(32, message.getString("mac")));
            Arrays.fill(expected, (byte) 0);
            if (!valid) {
                Arrays.fill(salt, (byte) 0);
                DebugLog.log("pin-refused");
                PinPairing.check("MIRROR_PIN", ++pairing.retryCount < 3);
                session.sendPlain(new JSONObject().put("type", "pin").put("ok", false));
                return;
            }
            pairing.pinSalt = salt;
            pairing.state = 2;
            pairing.readyAt = System.nanoTime();
            session.timeoutState.update(5, now);
            session.sendPlain(new JSONObject().put("type", "pin").put("ok", true));
            session.host.state("qr", "qrPair", null);
            return;
        }
        PinPairing.check("MIRROR_STATE", pairing.state == 3 || pairing.state == 4);
        JSONObject message = pairing.channel.decrypt(frame);
        String type = message.getString("type");
        if (pairing.state == 3) {
            PinPairing.requireKeys(message, "type", "sid");
            PinPairing.check("MIRROR_FORMAT", type.equals("confirm") && pairing.sessionId.equals(message.getString("sid")));
            pairing.state = 4;
            session.timeoutState.update(7, now);
            DebugLog.log("paired");
            session.host.state("ready", "readyBody", null);
            return;
        }
        session.lastInputTime = now;
        switch (type) {
            case "qr": {
                PinPairing.requireKeys(message, "type", "id", "purpose");
                String purpose = message.getString("purpose");
                PinPairing.check("MIRROR_FORMAT", ScanSupport.isKnownPayloadType(purpose));
                startRequest(session, message, purpose, 1, 120_000L);
                session.host.scanQr(purpose);
                DebugLog.log("qr-request");
                return;
            }
            case "nfc": {
                String purpose = message.getString("purpose");
                boolean read = purpose.equals("link") || purpose.equals("psbt-read");
                PinPairing.check("MIRROR_FORMAT", read || purpose.equals("clone") || purpose.equals("decrypt") || purpose.equals("psbt-write"));
                // Only a write carries data (standard Base64); a read gets an empty secret.
                if (read) PinPairing.requireKeys(message, "type", "id", "purpose", "card");
                else PinPairing.requireKeys(message, "type", "id", "purpose", "card", "data");
                String card = message.getString("card");
                PinPairing.check("MIRROR_FORMAT", card.equals("standard") || card.equals("8k"));
                byte[] secret = read ? new byte[0] : Base64.getDecoder().decode(message.getString("data"));
                PinPairing.check("MIRROR_FORMAT", read || secret.length > 0);
                startRequest(session, message, purpose, 2, 180_000L);
                session.secretBytes = secret;
                session.host.operation(purpose, card);
                DebugLog.log("nfc-request");
                return;
            }
            case "approve": {
                // The desktop's answer to a preflight; one for an older challenge is dropped.
                PinPairing.requireKeys(message, "type", "id", "challenge", "ok");
                boolean ok = message.getBoolean("ok");
                NfcWriteSession write = session.tagWriter.session;
                if (write != null && message.getString("id").equals(session.requestId) && message.getString("challenge").equals(write.challenge)
                        && write.pendingResult != null) write.pendingResult.complete(ok);
                return;
            }
            case "firmware": {
                PinPairing.requireKeys(message, "type", "name", "version", "sha256", "size");
                PinPairing.check("MIRROR_STATE", session.reader == null && session.firmwareHandoff == null && session.requestId == null);
                String name = message.getString("name");
                ScanSupport.checkFirmwareName(name, TransferMode.ORIGINAL);
                TransferState reader = new TransferState();
                reader.name = name;
                reader.version = message.getString("version");
                reader.digest = PinPairing.toHex(PinPairing.fromHex(32, message.getString("sha256")));
                reader.data = new byte[TransferState.readInt(message, "size", 1)];
                session.reader = reader;
                session.host.firmwareProgress(name, 0, reader.data.length);
                return;
            }
            case "firmware-data": {
                // Chunks arrive in order; the last one is checked against the announced digest.
                PinPairing.requireKeys(message, "type", "data");
                TransferState reader = session.reader;
                PinPairing.check("MIRROR_STATE", reader != null);
                byte[] chunk = Base64.getDecoder().decode(message.getString("data"));
                try {
                    TransferState.require("MIRROR_FIRMWARE_SIZE", chunk.length > 0 && chunk.length <= reader.data.length - reader.length);
                    System.arraycopy(chunk, 0, reader.data, reader.length, chunk.length);
                } finally {
                    Arrays.fill(chunk, (byte) 0);
                }
                reader.length += chunk.length;
                session.host.firmwareProgress(reader.name, reader.length, reader.data.length);
                if (reader.length < reader.data.length) return;
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(reader.data);
                TransferState.require("MIRROR_FIRMWARE_DIGEST", PinPairing.toHex(digest).equals(reader.digest));
                session.firmwareHandoff = new FirmwareBuffer(reader.version, reader.digest, reader.data);
                // The buffer now owns the bytes, so the reader is dropped without closing it (closing
                // would wipe them).
                session.reader = null;
                DebugLog.log("firmware-received");
                session.sendEncrypted(new JSONObject().put("type", "firmware").put("ok", true).put("sha256", session.firmwareHandoff.label),
                    new FirmwareHandoffCallback(session, session.sequence));
                return;
            }
            case "close":
                PinPairing.requireKeys(message, "type");
                DebugLog.log("desktop-closed");
                session.scheduleClose();
                return;
            default:
                throw new SecurityException("MIRROR_FORMAT");
        }
    }

    /**
     * Takes the request id, marks input as awaited and arms the request's timeout (SessionTask kind
     * 1 for QR, 2 for NFC); only one request may be open at a time.
     */
    private static void startRequest(MirrorSession session, JSONObject message, String purpose, int timeoutKind, long timeout) throws Exception {
        String id = message.getString("id");
        PinPairing.check("MIRROR_BUSY", session.requestId == null && session.reader == null);
        PinPairing.check("MIRROR_FORMAT", id.matches("[A-Za-z0-9_-]{1,64}"));
        session.requestId = id;
        session.requestPurpose = purpose;
        session.awaitingInput = true;
        session.handler.postDelayed(new SessionTask(session, session.sequence, id, timeoutKind), timeout);
    }
}
