package io.lanlenix.mirror;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A phone with NFC on, the card stand-in's shadows, and NDEF images to put on cards. */
@Config(shadows = {NfcCard.CardNfcA.class, NfcCard.CardIsoDep.class})
public abstract class NfcCardBase extends MainUiBase {
    static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    static final byte[] OTHER_UID = {0x04, 0x77, 0x22, 0x33, 0x44, 0x55, 0x66};
    NfcAdapter adapter;

    @Before
    public void setUp() {
        adapter = nfcOn();
    }

    static NfcAdapter nfcOn() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    static CardPreparationActivity openCardPreparation() {
        return Robolectric.buildActivity(CardPreparationActivity.class).setup().get();
    }

    static void press(CardPreparationActivity activity, String key) {
        click(screen(activity), activity.messages.optString(key, key));
    }

    /** Holds the card to the phone and waits for the activity's work on it. */
    void tap(CardPreparationActivity activity, NfcCard card) throws Exception {
        shadowOf(adapter).dispatchTagDiscovered(card.tag());
        activity.backgroundExecutor.submit(() -> { }).get();
        idle();
    }

    static void assertShows(CardPreparationActivity activity, String key, int state) {
        assertEquals(key, activity.screenKey);
        assertEquals(state, activity.screenState);
        assertEquals(key, true, find(screen(activity), activity.messages.optString(key, key)) != null);
    }

    /** One NDEF text record (TNF 1, type "T") holding the bytes as its payload. */
    static byte[] record(boolean first, boolean last, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean small = payload.length < 256;
        out.write((first ? 0x80 : 0) | (last ? 0x40 : 0) | (small ? 0x10 : 0) | 0x01);
        out.write(1);
        if (small) out.write(payload.length);
        else out.writeBytes(new byte[]{0, 0, (byte) (payload.length >> 8), (byte) payload.length});
        out.write('T');
        out.writeBytes(payload);
        return out.toByteArray();
    }

    static byte[] text(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    /** An A, C, I, M card message whose C value has the given length (768 is valid). */
    static byte[] cryptogram(int cLength) {
        byte[] c = new byte[2 + cLength];
        c[0] = 'C';
        c[1] = ':';
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(record(true, false, text("A:serial123")));
        out.writeBytes(record(false, false, c));
        out.writeBytes(record(false, false, text("I:ENC,v1.2.3(5),M-4:2,P-1,C-0")));
        out.writeBytes(record(false, true, text("M:x")));
        return out.toByteArray();
    }

    /** The NDEF message "hello" as one text record. */
    static byte[] hello() {
        return record(true, true, new byte[]{2, 'e', 'n', 'h', 'e', 'l', 'l', 'o'});
    }

    /** A Type 2 data area: the NDEF TLV with the message, the terminator, then the tail bytes. */
    static byte[] tlv(byte[] message, int... tail) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3);
        if (message.length < 255) out.write(message.length);
        else out.writeBytes(new byte[]{(byte) 0xFF, (byte) (message.length >> 8), (byte) message.length});
        out.writeBytes(message);
        out.write(0xFE);
        for (int b : tail) out.write(b);
        return out.toByteArray();
    }
}
