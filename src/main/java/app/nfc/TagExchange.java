/*
 * Adapts a reader and a session to ByteTransform: each command goes to NfcTransceiver.transceive
 * together with the reader's transceiver, the session and a TagTransceiver that talks to the tag,
 * via IsoDep for mode 0 and NfcA otherwise.
 */
package app.nfc;

import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;

import java.io.IOException;

public final class TagExchange implements ByteTransform {
    public final int mode;
    public final Object session;
    public final Object command;
    public final Object tag;

    public TagExchange(Object reader, Object nfcSession, Object tag, int branch) {
        this.mode = branch;
        this.session = reader;
        this.command = nfcSession;
        this.tag = tag;
    }

    @Override
    public byte[] apply(byte[] command) throws IOException {
        NdefTagReader reader = (NdefTagReader) this.session;
        Object obj = this.command;
        switch (mode) {
            case 0:
                // TagTransceiver index 1 selects its IsoDep branch and index 0 its NfcA branch, so
                // each cast here must agree with the index passed.
                return NfcTransceiver.transceive(reader.transceiver, (NfcSession) obj, new TagTransceiver((IsoDep) this.tag, 1), command);
            default:
                return NfcTransceiver.transceive(reader.transceiver, (NfcSession) obj, new TagTransceiver((NfcA) this.tag, 0), command);
        }
    }
}
