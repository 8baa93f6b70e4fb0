/*
 * Checks CardLayout's classification of Type 2 data areas and cryptogram messages, and
 * ConsentSession's one-time consent. It calls them directly on bytes built with the base class
 * helpers, with no screen involved.
 */
package io.lanlenix.mirror;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import app.nfc.CardLayout;
import app.nfc.CardSession;
import app.nfc.ConsentSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** The classification and consent rules that card review and preparation rest on. */
public class NfcCardRulesTest extends NfcCardBase {
    static int kind(byte[] type2) {
        return CardLayout.parseType2(type2).kind;
    }

    /**
     * Concatenates byte arrays in order, to build messages of several records.
     */
    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    @Test
    public void layoutsAreClassified() {
        // The inputs in turn: a short record with MB and ME set and TNF 0; an empty TLV followed
        // by a nonzero byte; another TLV ahead of the NDEF TLV; two NDEF TLVs; and a TLV claiming
        // 9 bytes when only 1 follows.
        assertEquals(1, kind(tlv(new byte[]{(byte) 0xD0, 0, 0})));
        assertEquals(2, kind(tlv(new byte[0], 0, 0, 1)));
        assertEquals(5, kind(new byte[]{(byte) 0xFD, 1, 9, 3, 0, (byte) 0xFE}));
        assertEquals(6, kind(new byte[]{3, 0, 3, 0, (byte) 0xFE}));
        assertEquals(6, kind(new byte[]{3, 9, 1}));
        // Chunked, or MB on a later record, or no ME: broken record structure.
        byte[] hello = hello();
        hello[0] |= 0x20;
        assertEquals(3, CardLayout.parseType2(tlv(hello)).flags);
        assertEquals(3, CardLayout.parseType2(tlv(join(record(true, false, text("x")), record(true, true, text("y"))))).flags);
        assertEquals(3, CardLayout.parseType2(tlv(record(true, false, text("x")))).flags);
    }

    @Test
    public void cryptogramReasons() {
        // Each fault gets its own flag: a 767-byte C value, three records with M-2:4 and no M
        // record, C before A, a 25-character serial, and an A record alone.
        assertEquals(1, CardLayout.parseType2(tlv(cryptogram(768))).flags);
        assertEquals(7, CardLayout.parseType2(tlv(cryptogram(767))).flags);
        byte[] three = join(record(true, false, text("A:serial123")), record(false, false, join(text("C:"), new byte[768])),
                record(false, true, text("I:ENC,v1.2.3(5),M-2:4,P-1,C-0")));
        assertEquals(8, CardLayout.parseType2(tlv(three)).flags);
        byte[] outOfOrder = join(record(true, false, text("C:x")), record(false, false, text("A:x")), record(false, true, text("I:x")));
        assertEquals(5, CardLayout.parseType2(tlv(outOfOrder)).flags);
        byte[] longSerial = join(record(true, false, text("A:0123456789012345678901234")), record(false, false, text("C:x")), record(false, true, text("I:x")));
        assertEquals(6, CardLayout.parseType2(tlv(longSerial)).flags);
        assertEquals(4, CardLayout.parseType2(tlv(record(true, true, text("A:x")))).flags);
        // A capability string with an embedded NUL and a trailing byte is not parsed.
        assertNull(CardLayout.parseCapabilityString(text("ENC,v1.2.3(5),M-4:2,P-1,C-0\0x")));
    }

    @Test
    public void consentIsOneTimeForTheSameCardInTime() {
        byte[] residual = tlv(new byte[0], 7);
        // Consent cannot even be opened for a card whose data has nothing after the terminator.
        assertEquals("NFC_CARD_NOT_ERASED", assertThrows(SecurityException.class,
                () -> new ConsentSession(new CardSession("type2", new byte[0], tlv(new byte[0]), 0, 0), UID, 0)).getMessage());

        ConsentSession unarmed = new ConsentSession(new CardSession("type2", new byte[0], residual.clone(), 0, 0), UID, 0);
        assertEquals("NFC_PREPARE_CONSENT", assertThrows(SecurityException.class, () -> unarmed.redeem(UID, 1)).getMessage());

        ConsentSession consent = new ConsentSession(new CardSession("type2", new byte[0], residual.clone(), 0, 0), UID, 0);
        // Armed at 1000 and redeemed at 119_999, the consent hands back the reviewed bytes once; a
        // second redeem at 2000 is refused.
        assertEquals(true, consent.arm(1000));
        assertEquals(residual.length, consent.redeem(UID, 119_999).raw.length);
        assertEquals("NFC_PREPARE_CONSENT", assertThrows(SecurityException.class, () -> consent.redeem(UID, 2000)).getMessage());
    }
}
