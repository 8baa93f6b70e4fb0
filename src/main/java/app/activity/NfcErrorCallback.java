/*
 * Ends one mirror NFC read with an error code, but only while its write session is still the
 * writer's current one.
 */
package app.activity;

import app.nfc.NfcTagWriter;
import app.nfc.NfcWriteSession;
import app.nfc.SigningRequest;

public final class NfcErrorCallback {
    public final NfcTagWriter writer;
    public final NfcWriteSession writeSession;
    public final SigningRequest request;

    public NfcErrorCallback(NfcTagWriter writer, NfcWriteSession writeSession, SigningRequest request) {
        this.writer = writer;
        this.writeSession = writeSession;
        this.request = request;
    }

    public void fail(String code) {
        if (writer.isCurrent(writeSession)) request.postFailure(code);
    }
}
