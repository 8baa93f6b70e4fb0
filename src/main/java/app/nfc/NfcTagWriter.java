/*
 * Drives one NFC write at a time. startAttempt arms reader mode with a callback bound to a session
 * and an attempt number. handleTag then runs the exchange with the tapped tag and posts its
 * outcome to the main thread as a TagResultTask. The volatile session field holds the single
 * active session, and isCurrent compares against it so that work for a cancelled, replaced or
 * disposed session stops. On a tap, handleTag redeems any session prepared on an earlier tap,
 * inspects the destination, and then either prepares a new ConsentSession or sends a preflight
 * message and waits for approval before writing the payload. reset and setReaderForeground(false)
 * tear down the session, transceiver and reader.
 */
package app.nfc;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.lanlenix.mirror.MainActivity;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public final class NfcTagWriter {
    public NfcTransceiver transceiver;
    /**
     * The one active session. It is volatile so that isCurrent sees a replacement or a reset made
     * on another thread.
     */
    public volatile NfcWriteSession session;
    /**
     * Once this is set, isCurrent fails for every session and setReaderForeground never turns
     * foreground reading back on.
     */
    public volatile boolean disposed;
    /**
     * handleTag posts its result through this handler, and a session's pending task is queued on
     * it, so both run on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final MainActivity activity;
    public final ReaderModeController readerMode;

    public NfcTagWriter(MainActivity activity) {
        this.activity = activity;
        this.readerMode = new ReaderModeController(new CancellationCheck(activity, 6), new ReaderHook(1));
    }

    /**
     * The session is detached before it is released, so isCurrent fails for it at once, and its
     * queued main-thread task is cancelled. No listener is notified here; setReaderForeground does
     * that itself.
     */
    public final void reset() {
        NfcWriteSession current = this.session;
        this.session = null;
        if (current != null) {
            current.cancel();
            NfcTask task = current.timeoutTask;
            if (task != null) {
                mainHandler.removeCallbacks(task);
            }
        }
        NfcTransceiver nfcTransceiver = this.transceiver;
        if (nfcTransceiver != null) {
            // The session count is bumped and any in-flight read is finished as cancelled
            // before the executor shuts down. shutdownNow also interrupts transceive work
            // that is already running.
            nfcTransceiver.sessionCount++;
            NfcSession request = nfcTransceiver.activeSession;
            if (request != null) {
                nfcTransceiver.finish(request, null, null, true);
            }
            nfcTransceiver.executor.shutdownNow();
            this.transceiver = null;
        }
        stopReader();
    }

    /**
     * A stale session only has its payload zeroed: no reader is started and no listener is called.
     */
    public final void startAttempt(NfcWriteSession writeSession) {
        if (!isCurrent(writeSession)) {
            Arrays.fill(writeSession.payload, (byte) 0);
            return;
        }
        int attempt;
        // The attempt number is incremented under the session lock and captured by the new
        // NfcReaderCallback, which ties that callback to this arming. finished is cleared so the
        // new attempt starts unhandled.
        synchronized (writeSession) {
            attempt = ++writeSession.attempt;
            writeSession.finished.set(false);
        }
        NfcStageLogger trace = writeSession.trace;
        int attemptNumber = writeSession.retries + 1;
        synchronized (trace) {
            trace.ms = 0;
            trace.command = -1;
            trace.ins = -1;
            trace.sw = -1;
            trace.len = -1;
            trace.stage = 1;
            // The label counts retries+1 clamped to the range 1..3. For example, retries 0 gives
            // nfc-attempt-1 and retries 5 gives nfc-attempt-3.
            trace.log("nfc-attempt-" + Math.max(1, Math.min(3, attemptNumber)));
        }
        try {
            this.readerMode.enableReader(new NfcReaderCallback(this, writeSession, attempt), false);
        } catch (Exception e) {
            // If reader mode cannot be armed, the session ends outright: it is detached and
            // released, its payload is zeroed and its queued task is removed before
            // NFC_UNAVAILABLE is reported.
            if (session == writeSession) session = null;
            writeSession.cancel();
            Arrays.fill(writeSession.payload, (byte) 0);
            mainHandler.removeCallbacks(writeSession.timeoutTask);
            stopReader();
            writeSession.request.postFailure("NFC_UNAVAILABLE");
        }
    }

    public final boolean isCurrent(NfcWriteSession writeSession) {
        // True only while the writer is not disposed, the session is not cancelled and it is still
        // the active one. It is checked before tag work starts and again when a retry is decided.
        return !disposed && !writeSession.cancelled && session == writeSession;
    }

    public final void setReaderForeground(boolean foreground) {
        try {
            // Reader-mode errors are swallowed so that going to the background always reaches the
            // reset below. The session is captured before reset clears the field, so the right
            // listener hears CANCELLED.
            this.readerMode.setForeground(foreground && !disposed);
        } catch (RuntimeException ignored) {
        }
        if (!foreground) {
            NfcWriteSession current = this.session;
            reset();
            if (current != null) {
                current.request.postFailure("CANCELLED");
            }
        }
    }

    public final void stopReader() {
        try {
            this.readerMode.resumeReader();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Runs the whole exchange for one tapped tag. Every path ends in the finally block and a
     * single TagResultTask post, with error null on success.
     */
    public final void handleTag(NfcWriteSession writeSession, Tag tag) {
        // A lost tag may only be retried while no session was pending and the destination is not yet inspected.
        boolean retryBlocked = writeSession.session != null;
        CardSession result = null;
        ConsentSession prepared = null;
        String error = null;
        String hash = null;
        boolean retry = false;
        try {
            PinPairing.check("CANCELLED", isCurrent(writeSession));
            // IsoDep is preferred when present, otherwise NfcA; a tag with neither fails with
            // NFC_PROFILE.
            boolean isIsoDep = IsoDep.get(tag) != null;
            TagTechnology technology;
            if (isIsoDep) {
                technology = IsoDep.get(tag);
            } else {
                technology = NfcA.get(tag);
            }
            PinPairing.check("NFC_PROFILE", technology != null);
            // The technology is stored on the session before connect, so the finally block closes
            // it even if connect throws.
            writeSession.tag = technology;
            writeSession.trace.setStage(2);
            technology.connect();
            if (isIsoDep) {
                ((IsoDep) technology).setTimeout(5000);
            } else {
                ((NfcA) technology).setTimeout(3000);
            }
            PrepareCallback tagCallback = new PrepareCallback(this, writeSession, technology, isIsoDep, 2);
            writeSession.request.postNfcState("checking");
            boolean psbtWrite = "psbt-write".equals(writeSession.purpose);
            NdefTag ndefTag = new NdefTag(tagCallback, isIsoDep);
            writeSession.trace.setStage(3);
            ndefTag.readCapabilities();

            // A session prepared on an earlier tap is redeemed and written to the tag first.
            if (writeSession.session != null) {
                // The pending session is taken off writeSession before it is redeemed, so it is
                // used at most once even if redeeming or writing fails. It is closed and its
                // result wiped on both paths.
                ConsentSession pending = writeSession.session;
                writeSession.session = null;
                result = null;
                try {
                    result = pending.redeem(tag.getId(), SystemClock.elapsedRealtime());
                    writeSession.request.postNfcState("nfcClearing");
                    ndefTag.writeNdef(result);
                    tagCallback.checkActive();
                    DebugLog.log("nfc-inline-prepared verified=1");
                } catch (Throwable t) {
                    pending.close();
                    if (result != null) {
                        result.wipe();
                        result = null;
                    }
                    throw t;
                }
                pending.close();
                result.wipe();
                result = null;
            }

            writeSession.trace.setStage(4);
            try {
                result = ndefTag.readProtected(writeSession.purpose);
            } catch (SecurityException e) {
                // Only a check that fails because the tag holds a protected cryptogram leads to an
                // unchecked re-read; any other SecurityException propagates.
                if (!"NFC_CRYPTOGRAM_PROTECTED".equals(e.getMessage())) {
                    throw e;
                }
                result = ndefTag.readUnchecked();
            }
            // Past this point a lost tag is never retried, because the destination has already
            // been read.
            retryBlocked = true;

            CardLayout layout = CardLayout.parseByType(result.type, result.raw);
            DebugLog.log("nfc-destination state=" + CardStateFormatter.stateName(layout.kind)
                    + " reason=" + CardStateFormatter.reasonName(layout.flags) + " active="
                    + layout.dataLength + " tail=" + layout.trailingNonZeroCount);
            // Categories other than 2 through 5 pass. Categories 2, 3 and 5 always fail. Category
            // 4 passes only for a psbt-write whose existing records are PSBT records.
            int category = StateCategory.of(layout.kind);
            if (category == 2) {
                throw new SecurityException("NFC_ACTIVE_CRYPTOGRAM");
            }
            if (category == 3) {
                throw new SecurityException("NFC_ACTIVE_DAMAGED");
            }
            if (category == 4) {
                PinPairing.check("NFC_ACTIVE_OTHER", psbtWrite && NdefTag.isPsbtRecords(result.data));
            } else if (category == 5) {
                throw new SecurityException("NFC_ACTIVE_INVALID");
            }
            DebugLog.log("nfc-inspected capacity=" + result.free);
            // The payload must fit the capacity reported by the read. For example, a 600-byte
            // payload against a capacity of 500 fails with NFC_CAPACITY.
            PinPairing.check("NFC_CAPACITY", writeSession.payload.length <= result.free);

            if (layout.kind == 2) {
                // The read result is kept in a prepared session for a later tap.
                boolean fits = !isIsoDep
                        || (result.raw.length >= 7000 && result.raw.length <= 8192);
                // NfcA tags always fit. An IsoDep tag must have between 7000 and 8192 bytes of
                // memory, so 8192 passes and 6000 fails.
                PinPairing.check("NFC_PREPARE_TYPE4", fits);
                prepared = new ConsentSession(result, tag.getId(), SystemClock.elapsedRealtime());
                // Ownership of the read result moves to the prepared session. Nulling it keeps the
                // finally block from wiping data that session still holds.
                result = null;
            } else {
                // A fresh 16-byte random challenge and SHA-256 digests of the tag memory and of
                // the payload are stored on the session. The payload digest becomes the hash
                // reported after a successful write.
                writeSession.challenge = PinPairing.toHex(new SecureRandom().generateSeed(16));
                writeSession.memoryHash = PinPairing.toHex(MessageDigest.getInstance("SHA-256")
                        .digest(result.raw));
                writeSession.payloadHash = PinPairing.toHex(MessageDigest.getInstance("SHA-256")
                        .digest(writeSession.payload));
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                writeSession.pendingResult = future;
                JSONObject object = new JSONObject()
                        .put("type", "preflight").put("id", writeSession.name)
                        .put("challenge", writeSession.challenge)
                        .put("memoryHash", writeSession.memoryHash)
                        .put("profile", result.type)
                        .put("capacity", result.free);
                writeSession.trace.setStage(5);
                object.put("memory", Base64.getEncoder().encodeToString(result.raw));
                writeSession.request.postJson(object);
                // Blocks this thread for up to 60 seconds. A false answer fails the check with
                // CANCELLED, and no answer throws TimeoutException, reported as NFC_TIMEOUT.
                PinPairing.check("CANCELLED", future.get(60L, TimeUnit.SECONDS));
                tagCallback.checkActive();
                writeSession.pendingResult = null;
                writeSession.request.postNfcState("writing");
                ndefTag.writePayload(result, writeSession.payload, writeSession.purpose);
                tagCallback.checkActive();
                hash = writeSession.payloadHash;
                writeSession.trace.setStage(9);
            }
        } catch (TagLostException e) {
            writeSession.trace.logFailure(1);
            error = "NFC_TAG_LOST";
        } catch (SecurityException e) {
            writeSession.trace.logFailure(2);
            error = e.getMessage();
        } catch (TimeoutException e) {
            writeSession.trace.logFailure(3);
            error = "NFC_TIMEOUT";
        } catch (Exception e) {
            // Any other failure becomes NFC_WRITE_FAILED, logged with code 4 for I/O errors and 0
            // otherwise.
            writeSession.trace.logFailure(e instanceof IOException ? 4 : 0);
            error = "NFC_WRITE_FAILED";
        } finally {
            // Only a lost tag on a still-current clone or decrypt session, before the destination
            // was read, is retried, and only while fewer than 2 retries were made. For example,
            // retries 1 retries but retries 2 does not.
            retry = isCurrent(writeSession) && !retryBlocked && "NFC_TAG_LOST".equals(error)
                    && writeSession.retries < 2
                    && ("clone".equals(writeSession.purpose) || "decrypt".equals(writeSession.purpose));
            if (result != null) {
                result.wipe();
            }
            // The payload is kept only when a retry or a prepared session still needs it; in every
            // other case it is zeroed here.
            if (!retry && prepared == null) {
                Arrays.fill(writeSession.payload, (byte) 0);
            }
            TagTechnology connected = writeSession.tag;
            writeSession.tag = null;
            if (connected != null) {
                try {
                    connected.close();
                } catch (Exception ignored) {
                }
            }
            writeSession.pendingResult = null;
        }
        // This is posted even when the session is no longer current, with the prepared session,
        // retry flag, error and hash worked out above.
        mainHandler.post(new TagResultTask(this, writeSession, prepared, retry, error, hash));
    }
}
