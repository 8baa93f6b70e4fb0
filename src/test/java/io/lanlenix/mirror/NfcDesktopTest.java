/*
 * Tests NFC jobs that a paired desktop requests: reading a card's NDEF message for the desktop,
 * and writing a payload after the desktop approves a preflight of the card. Setup turns NFC on and
 * pairs the simulated desktop. ask sends the request and starts it on the phone, hold dispatches a
 * card, and await polls for the phone's next message to the desktop, since the answer arrives
 * asynchronously in real time.
 */
package io.lanlenix.mirror;

import android.nfc.NfcAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Base64;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, jobs 3 and 4: the card reads and writes the paired desktop asks for. */
@Config(shadows = {NfcCard.CardNfcA.class, NfcCard.CardIsoDep.class})
public class NfcDesktopTest extends MirrorBase {
    NfcAdapter adapter;
    MainActivity activity;
    MirrorDesktop desktop;

    @Before
    public void pairedWithNfc() throws Exception {
        adapter = NfcCardBase.nfcOn();
        activity = visible();
        desktop = paired(activity);
    }

    /** The desktop asks; the user starts the operation on the phone. */
    String ask(String purpose, byte[] data) throws Exception {
        // The data field is present only for writes, and its presence also picks the confirm
        // button rather than the read button.
        JSONObject request = new JSONObject().put("type", "nfc").put("purpose", purpose).put("card", "standard");
        if (data != null) request.put("data", Base64.getEncoder().encodeToString(data));
        String id = desktop.request(request);
        assertEquals("operation", activity.screen);
        tap(activity, data == null ? "startReading" : "confirmWrite");
        settle(activity);
        return id;
    }

    /** Runs the app until it sends the desktop a message (returned) or the condition holds (null). */
    JSONObject await(BooleanSupplier done) throws Exception {
        // await polls up to 500 times, 10 ms apart (about five seconds of real time), before the
        // test fails.
        for (int wait = 0; wait < 500; wait++) {
            JSONObject message = desktop.next();
            if (message != null) return message;
            if (done.getAsBoolean()) return null;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing happened");
    }

    JSONObject hold(NfcCard card) throws Exception {
        shadowOf(adapter).dispatchTagDiscovered(card.tag());
        return await(() -> false);
    }

    JSONObject approve(String id, JSONObject preflight) throws Exception {
        assertEquals("preflight", preflight.getString("type"));
        // The approval echoes the preflight's challenge and carries the request id.
        desktop.send(new JSONObject().put("type", "approve").put("id", id).put("challenge", preflight.getString("challenge")).put("ok", true));
        return await(() -> false);
    }

    static void assertResult(String id, JSONObject result, String field, String value) throws Exception {
        assertEquals("result", result.getString("type"));
        assertEquals(id, result.getString("id"));
        // Values are compared as text, so string and numeric fields share one check.
        assertEquals(value, result.get(field).toString());
    }

    @Test
    public void linkSendsTheCardMessage() throws Exception {
        String id = ask("link", null);
        byte[] message = NfcCardBase.hello();
        // The hello message is 12 bytes (a 4-byte short-record header plus 8 payload bytes), and
        // it comes back base64 encoded.
        assertResult(id, hold(NfcCard.type2(NfcCardBase.UID, 144, NfcCardBase.tlv(message))), "data", Base64.getEncoder().encodeToString(message));
        assertEquals("done", activity.screen);

        id = ask("link", null);
        // A data area holding only the terminator has no NDEF message, and the read fails with
        // NFC_PROFILE.
        assertResult(id, hold(NfcCard.type2(NfcCardBase.UID, 144, new byte[]{(byte) 0xFE})), "code", "NFC_PROFILE");

        id = ask("psbt-read", null);
        byte[] file = new byte[2 + message.length];
        // A Type 4 NDEF file starts with a two-byte big-endian length, here 0 and 12, followed by
        // the message.
        file[1] = (byte) message.length;
        System.arraycopy(message, 0, file, 2, message.length);
        assertResult(id, hold(NfcCard.type4(NfcCardBase.UID, 8000, file)), "data", Base64.getEncoder().encodeToString(message));
    }

    @Test
    public void approvedWriteIsVerifiedAndHashed() throws Exception {
        byte[] payload = NfcCardBase.hello();
        String id = ask("clone", payload);
        NfcCard card = NfcCard.type2(NfcCardBase.UID, 144, NfcCardBase.tlv(new byte[0]));
        JSONObject preflight = hold(card);
        // The preflight names the card profile; the result arrives after approval and carries the
        // payload's SHA-256.
        assertEquals("type2", preflight.getString("profile"));
        assertResult(id, approve(id, preflight), "sha256", sha256(payload));
        byte[] written = NfcCardBase.tlv(payload);
        // Only the TLV's span is compared, and the rest of the 144-byte area is not checked.
        assertArrayEquals(written, Arrays.copyOf(card.data(), written.length));

        id = ask("decrypt", payload);
        card = NfcCard.type4(NfcCardBase.UID, 8000, new byte[0]);
        preflight = hold(card);
        assertEquals("type4", preflight.getString("profile"));
        assertResult(id, approve(id, preflight), "sha256", sha256(payload));
        // On Type 4, the second byte of the file holds the length, 12, and the payload follows
        // immediately.
        assertEquals(payload.length, card.data()[1]);
        assertArrayEquals(payload, Arrays.copyOfRange(card.data(), 2, 2 + payload.length));
    }

    @Test
    public void leftoverBytesAreClearedAfterConsentOrKept() throws Exception {
        byte[] payload = NfcCardBase.hello();
        String id = ask("clone", payload);
        NfcCard card = NfcCard.type2(NfcCardBase.UID, 144, new byte[]{(byte) 0xFE, 0x55});
        shadowOf(adapter).dispatchTagDiscovered(card.tag());
        // A card with bytes after the terminator sends nothing to the desktop but opens card
        // review, so await returns null.
        assertNull(await(() -> "card-review".equals(activity.screen)));
        click(screen(activity), activity.localize("nfcEraseConsent"));
        tap(activity, "nfcEraseContinue");
        settle(activity);
        JSONObject preflight = hold(card);
        byte[] cleared = new byte[144];
        cleared[0] = 3;
        cleared[2] = (byte) 0xFE;
        // After consent, the preflight reports the cleared memory: an empty NDEF TLV and its
        // terminator, then zeros up to 144 bytes.
        assertArrayEquals(cleared, Base64.getDecoder().decode(preflight.getString("memory")));
        assertResult(id, approve(id, preflight), "sha256", sha256(payload));

        id = ask("clone", payload);
        shadowOf(adapter).dispatchTagDiscovered(NfcCard.type2(NfcCardBase.UID, 144, new byte[]{(byte) 0xFE, 0x55}).tag());
        assertNull(await(() -> "card-review".equals(activity.screen)));
        tap(activity, "nfcKeepCard");
        // Keeping the card instead answers the request with CANCELLED.
        assertResult(id, await(() -> false), "code", "CANCELLED");
    }

    @Test
    public void writeWithoutApprovalTimesOut() throws Exception {
        String id = ask("clone", NfcCardBase.hello());
        assertEquals("preflight", hold(NfcCard.type2(NfcCardBase.UID, 144, NfcCardBase.tlv(new byte[0]))).getString("type"));
        // The user keeps touching the screen while the desktop stays silent.
        for (int seconds = 0; seconds < 180; seconds += 30) {
            activity.onUserInteraction();
            wait(activity, 30);
        }
        assertResult(id, await(() -> false), "code", "NFC_TIMEOUT");
    }
}
