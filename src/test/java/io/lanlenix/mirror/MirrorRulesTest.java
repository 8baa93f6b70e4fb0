/*
 * Tests the protocol rules behind mirroring: the PIN retry limit, a separate timer for each
 * pairing step, reassembly and bounds of framed writes, firmware transfer checked by SHA-256, and
 * refusal of a replayed request. Each test starts on the visible screen and moves the simulated
 * desktop only as far as the rule needs. It then reads the error screen and code the phone settles
 * on.
 */
package io.lanlenix.mirror;

import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules the pairing and the transport rest on. */
public class MirrorRulesTest extends MirrorBase {
    @Test
    public void theThirdWrongPinEndsTheSession() throws Exception {
        MainActivity activity = visible();
        MirrorDesktop desktop = greeted(activity, 185);
        // This guess can never match the real PIN. The first two attempts are refused, and the
        // third ends the session with MIRROR_PIN.
        String wrong = pin(activity).equals("000000") ? "000001" : "000000";
        assertFalse(desktop.pin(wrong));
        assertFalse(desktop.pin(wrong));
        desktop.pin(wrong);
        assertError(activity, "MIRROR_PIN");
    }

    @Test
    public void eachPairingStepStartsItsOwnTimer() throws Exception {
        MainActivity activity = visible();
        new MirrorDesktop(activity, "AA:BB:CC:DD:EE:01").subscribe(185);
        // Subscribing without a hello leaves the hello timer running, and 31 seconds is enough to
        // expire it.
        wait(activity, 31);
        assertError(activity, "MIRROR_HELLO_TIMEOUT");

        tap(activity, "tryAgain");
        settle(activity);
        greeted(activity, 185);
        // Once greeted, the phone is still visible after 31 seconds; only after 90 more, 121 in
        // all, does the PIN step time out.
        wait(activity, 31);
        assertEquals("visible", activity.screen);
        wait(activity, 90);
        assertError(activity, "MIRROR_PIN_TIMEOUT");

        tap(activity, "tryAgain");
        settle(activity);
        MirrorDesktop desktop = greeted(activity, 185);
        desktop.pin(pin(activity));
        scan(activity, desktop.qr());
        // The phone's reply to the QR step is read but never confirmed, so the confirmation timer
        // is the one left to expire.
        desktop.next();
        wait(activity, 31);
        assertError(activity, "MIRROR_CONFIRM_TIMEOUT");
    }

    @Test
    public void framesAreReassembledAcrossWritesAndBoundedBeforePairing() throws Exception {
        MainActivity activity = visible();
        MirrorDesktop desktop = new MirrorDesktop(activity, "AA:BB:CC:DD:EE:01");
        desktop.subscribe(23);
        desktop.next();
        // An MTU of 23 leaves 20 bytes per indication once the 3-byte ATT header is taken off.
        assertEquals(20, desktop.largestIndication);
        // The desktop's key and a PIN proof merged into one stream, written 20 bytes at a time.
        desktop.inbox.clear();
        byte[] hello = MirrorDesktop.plain(new JSONObject().put("type", "hello").put("pub", desktop.pub()));
        byte[] proof = MirrorDesktop.plain(new JSONObject().put("type", "pin").put("salt", "00".repeat(32)).put("mac", "00".repeat(32)));
        // Both frames arrive as one stream. The phone has to split them, take the key, then refuse
        // the proof and count one retry.
        desktop.write(ByteBuffer.allocate(hello.length + proof.length).put(hello).put(proof).array());
        assertFalse(desktop.next().getBoolean("ok"));
        assertEquals(1, activity.controller.pairing.retryCount);
        // While the phone is still unpaired, this four-byte write is refused as a bad frame and
        // ends the session.
        desktop.write(new byte[]{0, 0, 4, 1});
        assertError(activity, "MIRROR_FRAME");
    }

    @Test
    public void firmwareFromTheDesktopIsCheckedThenHandedToTheFirmwareScreen() throws Exception {
        MainActivity activity = visible();
        MirrorDesktop desktop = paired(activity);
        byte[] image = new byte[3000];
        // The fixed seed gives the same 3000 bytes on every run. They are sent as 2000 and then
        // 1000 bytes, with progress checked in between.
        new java.util.Random(7).nextBytes(image);
        String sha = sha256(image);
        desktop.send(new JSONObject().put("type", "firmware").put("name", "acme_original_v1.2.3.bin").put("version", "1.2.3")
                .put("sha256", sha).put("size", image.length));
        desktop.send(new JSONObject().put("type", "firmware-data").put("data", java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(image, 2000))));
        assertEquals("fw-receiving", activity.screen);
        assertEquals(2000, activity.progressDone);
        desktop.send(new JSONObject().put("type", "firmware-data").put("data", java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(image, 2000, 3000))));
        // After the last chunk the desktop receives the matching hash, and the firmware screen
        // then holds all 3000 bytes.
        assertEquals(sha, desktop.next().getString("sha256"));
        settle(activity);
        assertEquals("fw-ready", activity.screen);
        assertEquals(3000, activity.firmwareSession.size());
    }

    @Test
    public void aReplayedRequestEndsThePairedSession() throws Exception {
        MainActivity activity = visible();
        MirrorDesktop desktop = paired(activity);
        byte[] request = desktop.seal(new JSONObject().put("type", "qr").put("id", "a1").put("purpose", "descriptor"));
        // The same sealed bytes are sent twice: the first opens QR reading, and the second ends
        // the session as a replay.
        desktop.write(MirrorDesktop.frame(request));
        assertEquals("qr-read", activity.screen);
        desktop.write(MirrorDesktop.frame(request));
        assertError(activity, "MIRROR_REPLAY");
    }
}
