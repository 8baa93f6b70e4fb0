/*
 * Renders QR codes into 640 by 480 luma frames and feeds them straight to ScanSupport's decoders.
 * With a null purpose, decodeQrWithRotation keeps only pairing texts with one prefix. With a
 * purpose given, it keeps only text that fits that purpose. decodeQrFromLuma, used for policy
 * scans, passes text up to 1024 characters.
 */
package io.lanlenix.mirror;

import app.nfc.ScanSupport;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** What the two scanners keep from a decoded QR code, per scan purpose. */
public class QrDecodeRulesTest {
    static final String DESCRIPTOR = "wpkh([d34db33f/84h/0h/0h]xpub6CUGRUonZSQ4TWtTMmzXdrXDtypWKiKrhko4egpiMZbpiaQL2jkwSB1icqYh2cfDfVxdx4df189oLKnC5fSwqPfgyP3hooxujYzAu3fDVmz/0/*)";

    @Test
    public void pairingScanKeepsOnlyThePairingPrefix() throws Exception {
        assertEquals("examplecorp:1:eyJ2IjoxfQ",
                ScanSupport.decodeQrWithRotation(QrCamera.luma("examplecorp:1:eyJ2IjoxfQ", 640, 480), 640, 480, null));
        // This text has the same layout but a different part before the first colon, and it is
        // dropped, so the prefix alone decides.
        assertNull(ScanSupport.decodeQrWithRotation(QrCamera.luma("acmemirror:1:eyJ2IjoxfQ", 640, 480), 640, 480, null));
    }

    @Test
    public void requestedScanKeepsOnlyTextValidForItsPurpose() throws Exception {
        byte[] descriptor = QrCamera.luma(DESCRIPTOR, 640, 480);
        assertEquals(DESCRIPTOR, ScanSupport.decodeQrWithRotation(descriptor, 640, 480, "descriptor"));
        // The same descriptor frame gives null for the payment purpose, so one frame passes or
        // fails depending on the purpose asked for.
        assertNull(ScanSupport.decodeQrWithRotation(descriptor, 640, 480, "payment"));
        assertEquals("cHNidP8AAQI=", ScanSupport.decodeQrWithRotation(
                QrCamera.luma("cHNidP8AAQI=", 640, 480), 640, 480, "signed-psbt"));
    }

    @Test
    public void policyScanDropsTextOverOneKilobyte() throws Exception {
        // 1024 single-byte characters make exactly one kilobyte and still pass; one character more
        // is dropped.
        String limit = "x".repeat(1024);
        assertEquals(limit, ScanSupport.decodeQrFromLuma(QrCamera.luma(limit, 640, 480), 640, 480));
        assertNull(ScanSupport.decodeQrFromLuma(QrCamera.luma("x".repeat(1025), 640, 480), 640, 480));
    }
}
