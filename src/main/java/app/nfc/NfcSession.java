/*
 * Holds the state of one NFC exchange, which is shared between the reader thread and the main
 * thread. The volatile fields make phase, ids and tech visible across threads, and tech is only
 * swapped while the session lock is held.
 */
package app.nfc;

import android.nfc.tech.TagTechnology;
import android.os.SystemClock;

import app.activity.NfcErrorCallback;

public final class NfcSession {
    public final ParsedHeader token;
    public volatile String phase = "discovery";
    public volatile String[] ids = {};
    /**
     * Set by connectTag and cleared by closeTag, both under synchronized(session), so only one
     * caller ever gets the object to close.
     */
    public volatile TagTechnology tech;
    public TaskRunner timeoutTask;
    public final NfcErrorCallback listener;

    public NfcSession(ParsedHeader token, NfcErrorCallback listener) {
        SystemClock.elapsedRealtime();
        this.token = token;
        this.listener = listener;
    }
}
