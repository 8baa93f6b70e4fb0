/*
 * Holds the state of one mirror connection and runs its timers on a dedicated handler thread: the
 * BLE transport, a paired card channel, the current request, and timestamps for timeouts. Results
 * from QR scans and NFC operations are built as JSON, encrypted through the paired channel and
 * queued on the transport. Failures close the session and push an error screen to the host. A
 * sequence counter, raised on every close, lets delayed tasks detect that their session has ended,
 * and request bytes, channel keys and PIN salt are zeroed when cleared.
 */
package app.nfc;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import io.lanlenix.mirror.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public final class MirrorSession {
	public final MainActivity host;
	public final NfcTagWriter tagWriter;
	public final HandlerThread worker = new HandlerThread("NorthwindRelay-Session");
	public final Handler handler;
	public final HashSet pendingTokens = new HashSet<>();
	public BleMirrorServer transport;
	public PinPairing pairing;
	public FirmwareBuffer firmwareHandoff;
	public byte[] secretBytes;
	public TransferState reader;
	public BestStatusTracker timeoutState;
	/**
	 * closeSession increments this; tasks capture it and compare it through isCurrentSession.
	 */
	public int sequence;
	public boolean active, awaitingInput, hasQrRequest;
	public long sessionStart, lastSeen, lastInputTime, lastUserTime;
	public String requestId, requestPurpose;

	public MirrorSession(MainActivity context, MainActivity listener) {
		activity = context;
		host = listener;
		tagWriter = new NfcTagWriter(context);
		worker.start();
		handler = new Handler(worker.getLooper());
	}

	/**
	 * Exact codes are matched first, then substrings in a fixed order. For example,
	 * NFC_CAPACITY_TAG_LOST gives capacityError because CAPACITY is tested before TAG_LOST, and
	 * null or unmatched codes give nfcError.
	 */
	public static String mapStatusKey(String e) {
		if (e != null) {
			if (e.equals("NFC_ACTIVE_CRYPTOGRAM")) return "nfcActiveCryptogram";
			if (e.equals("NFC_ACTIVE_DAMAGED")) return "nfcActiveDamaged";
			if (e.equals("NFC_ACTIVE_OTHER")) return "nfcActiveOther";
			if (e.equals("NFC_ACTIVE_INVALID")) return "nfcActiveInvalid";
			if (e.equals("NFC_PREPARE_EXPIRED")) return "nfcPrepareExpired";
			if (e.equals("NFC_PREPARE_TYPE4")) return "nfcPrepareUnsupported";
			if (e.equals("CANCELLED")) return "cancelledStatus";
			if (e.contains("CRYPTOGRAM_PROTECTED")) return "cryptogramProtected";
			if (e.contains("NOT_EMPTY") || e.contains("RESIDUAL") || e.contains("UNKNOWN") || e.contains("PROFILE") || e.contains("UNSAFE"))
				return "protectedError";
			if (e.contains("CAPACITY") || e.contains("PSBT_CARD")) return "capacityError";
			if (e.contains("DISABLED")) return "nfcEnable";
			if (e.contains("TAG_LOST")) return "nfcMove";
		}
		return "nfcError";
	}

	public final MainActivity activity;

	public static void log(String message) {
		// Only messages of 1 to 80 letters, digits, spaces, underscores or hyphens are logged;
		// anything else is dropped silently.
		if (message != null && message.matches("[A-Za-z0-9 _-]{1,80}")) DebugLog.log(message);
	}

	public static String sanitizeCode(String e) {
		// Only 1 to 50 uppercase letters, digits and underscores pass. For example, NFC_TAG_LOST
		// is kept, while null or a lowercase message becomes MIRROR_ERROR.
		return e != null && e.matches("[A-Z0-9_]{1,50}") ? e : "MIRROR_ERROR";
	}

	public void resetRequest(boolean resetWriter) {
		// The writer reset is posted to the writer's own handler instead of running here.
		if (resetWriter) tagWriter.mainHandler.post(new ModeTask(tagWriter, 1));
		if (secretBytes != null) {
			Arrays.fill(secretBytes, (byte) 0);
			secretBytes = null;
		}
		requestPurpose = requestId = null;
		hasQrRequest = false;
	}

	public void closeSession() {
		awaitingInput = active = false;
		// Raising the sequence first invalidates any checks or handoffs scheduled for the old
		// session.
		sequence++;
		resetRequest(true);
		if (reader != null) reader.close();
		reader = null;
		if (firmwareHandoff != null) firmwareHandoff.close();
		firmwareHandoff = null;
		if (pairing != null) {
			// State 5 makes the state-4 check in sendEncrypted refuse, and the key is zeroed while
			// holding the channel's monitor.
			pairing.state = 5;
			var channel = pairing.channel;
			if (channel != null) synchronized (channel) {
				if (channel.key != null) Arrays.fill(channel.key, (byte) 0);
				channel.key = null;
			}
			pairing.channel = null;
			pairing.pin = null;
			pairing.keyPair = null;
			pairing.peerPublicKey = null;
			if (pairing.pinSalt != null) Arrays.fill(pairing.pinSalt, (byte) 0);
			pairing.pinSalt = null;
		}
		pairing = null;
		BleMirrorServer t = transport;
		if (t != null) {
			// Stop the BLE server on its own thread and wait briefly for it
			var latch = new CountDownLatch(1);
			t.handler.post(new TaskRunner(t, latch, 7));
			try {
				latch.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
			}
		}
		transport = null;
		pendingTokens.clear();
	}

	public String buildDiagnostics() {
		var context = activity;
		var version = ScanSupport.getAppVersion(context);
		long code;
		try {
			// versionCode falls back to 0 if the package info cannot be read.
			code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception ignored) {
			code = 0L;
		}
		int sdk = Build.VERSION.SDK_INT;
		String logs;
		// The log entries are joined while holding the DebugLog class lock.
		synchronized (DebugLog.class) {
			logs = String.join("\n", DebugLog.entries);
		}
		return "Northwind Relay " + version + " (" + code + ")\nAndroid " + sdk
			+ "\nNo PINs, QR secrets, keys, card IDs, NDEF, messages or device addresses are logged.\n" + logs;
	}

	public void failSession(String errorCode) {
		// When a firmware buffer is pending, the failure becomes a handoff of that firmware
		// instead of an error screen.
		if (firmwareHandoff != null) handOffFirmware(sequence);
		else {
			DebugLog.log("session-ended-" + sanitizeCode(errorCode));
			closeSession();
			// MIRROR_BLUETOOTH asks the user to enable Bluetooth; every other code shows the
			// generic connection error.
			var key = errorCode.equals("MIRROR_BLUETOOTH") ? "bluetoothEnable" : "connectionError";
			host.state("error", key, sanitizeCode(errorCode));
		}
	}

	public void handOffFirmware(int sequence) {
		// The sequence check drops handoffs that belong to a session already closed.
		if (isCurrentSession(sequence)) {
			var firmware = firmwareHandoff;
			if (firmware != null) {
				// The field is cleared before closeSession, so closing does not close the buffer
				// handed to the host.
				firmwareHandoff = null;
				closeSession();
				DebugLog.log("firmware-handed-off");
				host.firmwareReady(firmware);
			}
		}
	}

	public boolean isCurrentSession(int sequence) {
		return active && this.sequence == sequence;
	}

	public void sendQrResult(String text, String fallbackValue) {
		// A result is sent only when a request is pending and its purpose is a known payload type.
		// A null text reports expiry, with fallbackValue as the code.
		if (requestId != null && ScanSupport.isKnownPayloadType(requestPurpose)) try {
			var payload = new JSONObject().put("type", "qr-result").put("id", requestId).put("purpose", requestPurpose)
				.put("ok", text != null);
			if (text == null) payload.put("code", fallbackValue);
			else payload.put("text", text);
			sendEncrypted(payload, new ProgressReporter(sequence, text, this));
			// The request is reset only after the frame is queued; any exception closes the
			// session with a sanitized code.
			resetRequest(true);
			DebugLog.log(text == null ? "qr-expired" : "qr-sent");
		} catch (Exception e) {
			failSession(sanitizeCode(e.getMessage()));
		}
	}

	public void sendNfcResult(boolean ok, String errorCode, byte[] successData, String result) {
		if (requestId != null) {
			var completed = successData != null;
			try {
				var payload = new JSONObject().put("type", "result").put("id", requestId).put("ok", ok);
				// A failure sends the sanitized code. A success with data sends the data
				// Base64-encoded, and any other success sends result as sha256.
				if (!ok) payload.put("code", result = sanitizeCode(errorCode));
				else if (completed) payload.put("data", Base64.getEncoder().encodeToString(successData));
				else payload.put("sha256", result);
				sendEncrypted(payload, new ReaderResumeCallback(this, completed, requestId));
				DebugLog.log(ok
					? completed ? "nfc-read-complete" : "nfc-write-verified"
					: "nfc-failed-" + sanitizeCode(errorCode));
				// The writer is reset unless data was read, that is after a write or a failure.
				resetRequest(!completed);
				host.state(ok ? "done" : "operation-error",
					ok ? completed ? "readDone" : "writeDone" : mapStatusKey(errorCode),
					ok ? null : sanitizeCode(errorCode));
			} catch (Exception e) {
				failSession(sanitizeCode(e.getMessage()));
			}
		}
	}

	public void sendEncrypted(JSONObject message, TaskCallback completion) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Encryption is refused unless pairing has reached state 4.
		PinPairing.check("MIRROR_SESSION", pairing.state == 4);
		var frame = pairing.channel.encrypt(message);
		try {
			transport.enqueue(frame, completion);
		} finally {
			Arrays.fill(frame, (byte) 0);
		}
	}

	public void sendPlain(JSONObject message) {
		// Plain frames carry a leading zero byte before the JSON payload
		var data = message.toString().getBytes(StandardCharsets.UTF_8);
		// For example, a 10-byte JSON string gives an 11-byte frame with the payload starting at
		// index 1.
		var frame = new byte[data.length + 1];
		System.arraycopy(data, 0, frame, 1, data.length);
		try {
			transport.enqueue(frame, null);
		} finally {
			Arrays.fill(frame, (byte) 0);
		}
	}

	public void scheduleClose() {
		handler.post(new SessionStep(this, 0));
	}

	public void checkTimeouts(int sequence) {
		// A stale sequence ends the monitor loop, because no further check is posted.
		if (!isCurrentSession(sequence)) return;
		long t = SystemClock.elapsedRealtime();
		var rank = timeoutState.status;
		// Idle limit for the current phase; 0 disables the phase timeout
		var delay = switch (rank) {
			case 1, 4 -> 120_000L;
			case 2, 5 -> 90_000L;
			case 3, 6 -> 30_000L;
			case 7 -> 0L;
			default -> throw new NullPointerException();
		};
		String timeoutCode = null;
		// For example, in rank 3 with the phase timestamp 31 seconds old, the code is
		// MIRROR_HELLO_TIMEOUT.
		if (delay > 0 && t - timeoutState.time >= delay) timeoutCode = switch (rank) {
			case 1 -> "MIRROR_VISIBLE_TIMEOUT";
			case 2 -> "MIRROR_GATT_TIMEOUT";
			case 3 -> "MIRROR_HELLO_TIMEOUT";
			case 4 -> "MIRROR_PIN_TIMEOUT";
			case 5 -> "MIRROR_QR_TIMEOUT";
			case 6 -> "MIRROR_CONFIRM_TIMEOUT";
			case 7 -> "";
			default -> throw new NullPointerException();
		};
		// Phase timeouts are ignored while input is awaited; the 45-second input limit below
		// applies instead.
		if (!awaitingInput && timeoutCode != null) {
			failSession(timeoutCode);
			return;
		}
		// The hard limits are one hour in total, ten minutes since the peer was last seen, or 45
		// seconds without input or user activity while input is awaited. Otherwise the check
		// repeats one second later.
		if (t - sessionStart > 3_600_000L || t - lastSeen > 10 * 60_000L || (awaitingInput && t - Math
			.max(lastInputTime, lastUserTime) > 45_000L)) failSession("MIRROR_EXPIRED");
		else handler.postDelayed(new IndexedTask(this, sequence, 0), 1_000);
	}
}
