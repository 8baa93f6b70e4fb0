/*
 * Tests clearing leftover bytes on the card preparation screen. consentFor takes a card through
 * review to the residual screen and ticks consent. Each test then presses clear and taps a card,
 * and clearing goes ahead only for the same, unchanged card within the consent window.
 */
package io.lanlenix.mirror;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import app.nfc.CardLayout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, job 2: clearing a card with leftover bytes after consent. */
public class NfcCardPrepareTest extends NfcCardBase {
    /** Reviews the card, ticks the consent box and presses clear. */
    CardPreparationActivity consentFor(NfcCard card) throws Exception {
        CardPreparationActivity activity = openCardPreparation();
        press(activity, "check");
        tap(activity, card);
        assertShows(activity, "cardResidual", 4);
        press(activity, "consent");
        return activity;
    }

    @Test
    public void consentClearsTheSameCard() throws Exception {
        // The bytes 0x55 and 0x66 after the terminator are what make this card residual.
        NfcCard card = NfcCard.type2(UID, 144, new byte[]{(byte) 0xFE, 0x55, 0, 0x66});
        CardPreparationActivity activity = consentFor(card);
        press(activity, "clear");
        assertShows(activity, "same", 5);
        tap(activity, card);
        assertShows(activity, "cardCleared", 7);
        // A cleared Type 2 area keeps an empty NDEF TLV (3, 0) and its terminator, with the other
        // 141 bytes zeroed.
        byte[] empty = new byte[144];
        empty[0] = 3;
        empty[2] = (byte) 0xFE;
        assertArrayEquals(empty, card.data());
    }

    @Test
    public void type4CardIsClearedToZero() throws Exception {
        byte[] file = new byte[8000];
        file[7000] = 0x42;
        NfcCard card = NfcCard.type4(UID, 8000, file);
        CardPreparationActivity activity = consentFor(card);
        press(activity, "clear");
        tap(activity, card);
        assertShows(activity, "cardCleared", 7);
        // The whole Type 4 file is zeroed, including the byte set at offset 7000.
        assertArrayEquals(new byte[8000], card.data());
    }

    @Test
    public void anotherChangedOrLateCardIsRefused() throws Exception {
        byte[] data = tlv(new byte[0], 0x55, 0x66);
        NfcCard card = NfcCard.type2(UID, 144, data);
        CardPreparationActivity activity = consentFor(card);
        press(activity, "clear");
        // A card with the same bytes but another UID is refused as changed.
        tap(activity, NfcCard.type2(OTHER_UID, 144, data));
        assertShows(activity, "failure", 9);
        assertEquals("NFC_CHANGED", activity.errorCode);

        activity = consentFor(card);
        // Altering one memory byte after consent also counts as changed, and the card still parses
        // as kind 2.
        card.memory[16 + 8] = 0x77;
        press(activity, "clear");
        tap(activity, card);
        assertEquals("NFC_CHANGED", activity.errorCode);
        assertEquals(2, CardLayout.parseType2(card.data()).kind);

        activity = consentFor(card);
        // Idling 121 seconds after consent lets the consent lapse, so clear shows the expired
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        press(activity, "clear");
        assertShows(activity, "expired", 9);
    }
}
