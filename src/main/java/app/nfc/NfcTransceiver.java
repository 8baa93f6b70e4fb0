/*
 * Coordinates NFC tag exchanges across threads. A session counts only while its token is the one
 * held by activeTransfers, and transceive and connectTag check this so stale work aborts with
 * InterruptedIOException. connectTag and closeTag pass the connected technology through
 * NfcSession.tech under the session lock. finish clears the token exactly once, closes the tag,
 * records history and routes the outcome to the session's callback. postEvent and postError
 * forward updates to the main thread as NfcTask objects.
 */
package app.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.TagTechnology;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.activity.NfcErrorCallback;
import io.lanlenix.mirror.MainActivity;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NfcTransceiver {
    public final MainActivity activity;
    public final TagExchange host;
    public final ViewHelper logger;
    public final ViewHelper eventLog;
    public final ReaderModeController readerMode;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bounded log of session outcomes that addHistory trims to 64 entries.
     */
    public final ArrayList<CancellationCheck> history = new ArrayList<>();
    /**
     * Holds the token of the one session allowed to use a tag, and finish nulls it so later calls
     * for that session are rejected.
     */
    public final CancellationCheck activeTransfers = new CancellationCheck(7);
    public NfcSession activeSession;
    public int sessionCount;
    public int pendingCount;
    public String lastStatus;

    public NfcTransceiver(
            MainActivity activity,
            TagExchange host,
            ViewHelper logger,
            ViewHelper eventLog,
            ReaderModeController readerMode
    ) {
        this.activity = activity;
        this.host = host;
        this.logger = logger;
        this.eventLog = eventLog;
        this.readerMode = readerMode;
    }

    /**
     * Sends one raw command through transport and records the phase, sizes, a decoded command name
     * and the duration. The response is returned unchanged, and an IOException is rethrown after
     * its duration is recorded.
     */
    public static byte[] transceive(
            NfcTransceiver owner,
            NfcSession session,
            ByteTransform transport,
            byte[] command
    ) throws IOException {
        // A session that is no longer current fails before anything is sent.
        if (!owner.activeTransfers.isCurrent(session.token)) throw new InterruptedIOException();
        long start = SystemClock.elapsedRealtime();
        Map<String, Object> commandInfo = new LinkedHashMap<>();
        commandInfo.put("method", session.phase);
        commandInfo.put("requestBytes", command.length);
        String commandName;
        // For example, {0x30, 0x04} is a two-byte READ of page 4. An APDU with INS 0xA4 is a
        // SELECT, where P1 0x04 means selection by application name and data starting E1 03 names
        // the capability container.
        if (command.length == 2 && (command[0] & 0xff) == 0x30) {
            commandName = "READ_PAGES";
            commandInfo.put("page", command[1] & 0xff);
        } else if (command.length >= 5 && command[1] == (byte) 0xA4) {
            commandName = command[2] == 0x04 ? "SELECT_APP"
                    : command.length >= 7 && command[5] == (byte) 0xE1 && command[6] == 0x03
                    ? "SELECT_CC"
                    : "SELECT_NDEF";
        } else if (command.length == 5 && command[1] == (byte) 0xB0) {
            commandName = "READ_BINARY";
            // For example, {00, B0, 01, 20, 10} gives offset (0x01 << 8) | 0x20 = 288.
            commandInfo.put("offset", ((command[2] & 0xff) << 8) | (command[3] & 0xff));
        } else commandName = "UNKNOWN";
        commandInfo.put("command", commandName);
        try {
            byte[] response = transport.apply(command);
            commandInfo.put("responseBytes", response == null ? 0 : response.length);
            // The status word is read from the last two response bytes and only in the
            // type4-read-only phase, so a response ending 90 00 records 0x9000.
            if ("type4-read-only".equals(session.phase)
                    && response != null && response.length >= 2) {
                commandInfo.put("statusWord", ((response[response.length - 2] & 0xff) << 8)
                        | (response[response.length - 1] & 0xff));
            }
            commandInfo.put("durationMs", SystemClock.elapsedRealtime() - start);
            return response;
        } catch (IOException exception) {
            commandInfo.put("durationMs", SystemClock.elapsedRealtime() - start);
            throw exception;
        }
    }

    public static void connectTag(
            NfcTransceiver owner,
            NfcSession session,
            TagTechnology technology
    ) throws IOException {
        // tech is stored before connect() so that a closeTag call on another thread can close it,
        // which cancels a blocking connect.
        synchronized (session) {
            if (!owner.activeTransfers.isCurrent(session.token)) throw new InterruptedIOException();
            session.tech = technology;
        }
        try {
            technology.connect();
            // The token is checked again because the session may have been finished while connect
            // blocked.
            if (!owner.activeTransfers.isCurrent(session.token)) throw new InterruptedIOException();
        } catch (IOException | RuntimeException exception) {
            // On any failure the tech is closed, but it is cleared only if the session still holds
            // this same object, so a newer one stored meanwhile is kept.
            try {
                technology.close();
            } catch (IOException ignored) {
            }
            synchronized (session) {
                if (session.tech == technology) session.tech = null;
            }
            throw exception;
        }
    }

    public static void closeTag(NfcSession session) {
        TagTechnology tech;
        // Swapping tech out under the lock means only one of two concurrent callers closes it, and
        // close errors are ignored.
        synchronized (session) {
            tech = session.tech;
            session.tech = null;
        }
        if (tech != null) {
            try {
                tech.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void finish(
            NfcSession session,
            byte[] data,
            String error,
            boolean cancelled
    ) {
        // Only the call that still finds its token current goes on, and a late or duplicate finish
        // wipes any data it was given and returns.
        synchronized (activeTransfers) {
            if (activeTransfers.value != session.token) {
                if (data != null) Arrays.fill(data, (byte) 0);
                return;
            }
            activeTransfers.value = null;
        }
        mainHandler.removeCallbacks(session.timeoutTask);
        closeTag(session);
        // The reader is resumed only when no data arrived, that is, on error or cancel.
        if (data == null) readerMode.resumeReader();
        if (activeSession == session) activeSession = null;
        int records = 0;
        if (data != null) try {
            records = new NdefMessage(data).getRecords().length;
        } catch (FormatException ignored) {
        }
        // The outcome label gives cancelled priority over error, and error over received.
        addHistory(new CancellationCheck(
                session,
                cancelled ? "cancelled" : error != null ? "error" : "received"
        ));
        if (cancelled) {
            NfcErrorCallback callback = session.listener;
            // Outcomes reach the callback only while its write session is still the writer's
            // current one.
            if (callback.writer.isCurrent(callback.writeSession)) {
                callback.request.postFailure("CANCELLED");
            }
        } else if (error != null) {
            session.listener.fail(error);
        } else {
            NfcErrorCallback callback = session.listener;
            if (!callback.writer.isCurrent(callback.writeSession)) {
                // With no current write session, received bytes are zeroed and dropped.
                Arrays.fill(data, (byte) 0);
            } else {
                SigningRequest request = callback.request;
                // The caller-owned buffer is not retained by the NFC pipeline.
                final byte[] delivered = data.clone();
                // The passed-in buffer is wiped right after the copy, so only the copy posted as
                // TaskRunner kind 11 still holds the data.
                Arrays.fill(data, (byte) 0);
                ((MirrorSession) request.connection).handler.post(new TaskRunner(request, delivered, 11));
            }
        }
    }

    public void postEvent(
            NfcSession session,
            String status
    ) {
        CancellationCheck event = new CancellationCheck(session, status);
        // Status updates reach the main thread as NfcTask kind 2.
        mainHandler.post(new NfcTask(this, session, event, 2));
    }

    public void addHistory(
            CancellationCheck event
    ) {
        history.add(event);
        // When a 65th event is added, the oldest is removed so that 64 remain.
        if (history.size() > 64) history.remove(0);
        // A received event also shows busyTransfer on the host screen if that screen is active.
        if (((NfcTagWriter) host.session).isCurrent((NfcWriteSession) host.command)
                && "received".equals(event.value)) {
            ((SigningRequest) host.tag).postNfcState("busyTransfer");
        }
    }

    public void postError(
            NfcSession session,
            String error
    ) {
        // Errors from a session that is no longer current are dropped instead of posted, and
        // accepted ones go out as NfcTask kind 3.
        if (!activeTransfers.isCurrent(session.token)) return;
        mainHandler.post(new NfcTask(this, session, error, 3));
    }
}
