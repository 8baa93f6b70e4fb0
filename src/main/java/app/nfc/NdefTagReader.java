/*
 * Reads the whole NDEF message from a tag as raw bytes for one NfcSession. It first sets the
 * session phase and posts a "reading" event, then connects through NfcTransceiver.connectTag. The
 * connection is always released with closeTag, even when the read fails.
 */
package app.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import java.io.IOException;

public final class NdefTagReader {

    public final NfcTransceiver transceiver;
    public final NfcSession session;
    public final Tag tag;
    public final Ndef ndef;

    public NdefTagReader(
            NfcTransceiver transceiver,
            Ndef ndef,
            NfcSession session,
            Tag tag
    ) {
        this.transceiver = transceiver;
        this.ndef = ndef;
        this.session = session;
        this.tag = tag;
    }

    public byte[] readBytes() throws IOException {
        // Null is returned both when no NDEF technology is present and when the tag reports no
        // message, and in the first case the session phase is left unchanged.
        if (ndef == null) return null;
        session.phase = "android-ndef";
        transceiver.postEvent(session, "reading");
        try {
            NfcTransceiver.connectTag(transceiver, session, ndef);
            NdefMessage message = ndef.getNdefMessage();
            return message == null ? null : message.toByteArray();
        } catch (FormatException exception) {
            // Malformed NDEF data is rethrown as an IOException with the message NFC_FORMAT, so
            // callers handle only one exception type.
            throw new IOException("NFC_FORMAT", exception);
        } finally {
            NfcTransceiver.closeTag(session);
        }
    }
}
