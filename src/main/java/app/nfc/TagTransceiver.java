/*
 * Sends raw command bytes to a tag and returns the reply, through NfcA for index 0 and through
 * IsoDep for any other index. The same class also forwards non-success statuses when its held
 * object is a FirmwareLoader.
 */
package app.nfc;

import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;

import java.io.IOException;

public final class TagTransceiver implements ByteTransform {
    public final int techIndex;
    public final Object tag;

    public TagTransceiver(Object tag, int techIndex) {
        this.techIndex = techIndex;
        this.tag = tag;
    }

    @Override
    public byte[] apply(byte[] apduBytes) throws IOException {
        switch (techIndex) {
            case 0:
                return ((NfcA) tag).transceive(apduBytes);
            default:
                return ((IsoDep) tag).transceive(apduBytes);
        }
    }

    /**
     * Casts the held object to FirmwareLoader, so calling this on an instance built around a tag
     * throws ClassCastException; the status "success" is not forwarded.
     */
    public void onResult(String status, int req, int done) {
        FirmwareLoader loader = (FirmwareLoader) this.tag;
        loader.getClass();
        if (!status.equals("success")) {
            loader.callback.updateProgress(status, req, done, null);
        }
    }
}
