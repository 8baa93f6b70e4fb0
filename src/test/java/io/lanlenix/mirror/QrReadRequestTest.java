package io.lanlenix.mirror;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 5 job 2: the desktop asks for a QR; a valid one goes back, an invalid one keeps scanning. */
public class QrReadRequestTest extends MirrorBase {
    @Test
    public void requestedQrIsSentBackOrTimesOut() throws Exception {
        MainActivity activity = visible();
        MirrorDesktop desktop = paired(activity);

        String id = desktop.request(new JSONObject().put("type", "qr").put("purpose", "descriptor"));
        assertEquals("qr-read", activity.screen);
        assertTrue(shows(activity, "qrDescriptor"));
        tap(activity, "readQr");
        show(activity, "bitcoin:bc1qexample");
        assertTrue(activity.qrScreen);
        QrCamera.show(activity.qrScanner.imageReader, QrDecodeRulesTest.DESCRIPTOR);
        settle(activity.qrScanner.handler);
        settle(activity);
        JSONObject result = desktop.next();
        assertEquals("qr-result", result.getString("type"));
        assertEquals(id, result.getString("id"));
        assertEquals(QrDecodeRulesTest.DESCRIPTOR, result.getString("text"));
        assertTrue(shows(activity, "qrSent"));

        desktop.request(new JSONObject().put("type", "qr").put("purpose", "payment"));
        assertTrue(shows(activity, "qrPayment"));
        // The user keeps aiming (touching the screen) but no code is read within the 120 s.
        for (int second = 0; second < 120; second += 30) {
            activity.onUserInteraction();
            wait(activity, 30);
        }
        wait(activity, 1);
        result = desktop.next();
        assertEquals("MIRROR_TIMEOUT", result.getString("code"));
    }
}
