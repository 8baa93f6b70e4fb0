/*
 * Tests card review on the card preparation screen. It covers reaching the screen from the home
 * menu, classifying cards of several layouts, and the failure codes for NFC off, no tap, a lost
 * card and an unreadable Type 4 file.
 */
package io.lanlenix.mirror;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, job 1: card review from the settings menu. */
public class NfcCardReviewTest extends NfcCardBase {
    @Test
    public void startsOnItsFirstScreen() {
        assertShows(openCardPreparation(), "intro", 1);
    }

    @Test
    public void reviewShowsWhatEachCardHolds() throws Exception {
        MainActivity main = launchHome();
        menu(main, CardPreparationActivity.title(main));
        idleSession(main);
        // The menu entry starts the preparation activity, and the test builds that activity from
        // the intent the menu produced.
        Intent intent = shadowOf(main).getNextStartedActivity();
        CardPreparationActivity activity = Robolectric.buildActivity(CardPreparationActivity.class, intent).setup().get();

        press(activity, "check");
        assertShows(activity, "scan", 2);
        tap(activity, NfcCard.type2(UID, 144, tlv(new byte[0])));
        assertShows(activity, "cardEmpty", 8);
        press(activity, "again");
        // The valid cryptogram message is 832 bytes (records of 15, 777, 33 and 7). With the TLV's
        // three-byte length form it becomes 837 bytes, so it needs the 1008-byte card.
        tap(activity, NfcCard.type2(UID, 1008, tlv(cryptogram(768))));
        assertShows(activity, "cardCryptogram", 8);
        press(activity, "again");
        // A C value one byte short is enough to mark the card damaged.
        tap(activity, NfcCard.type2(UID, 1008, tlv(cryptogram(767))));
        assertShows(activity, "cardDamaged", 8);
        press(activity, "again");
        tap(activity, NfcCard.type2(UID, 144, tlv(hello())));
        assertShows(activity, "cardOther", 8);
        press(activity, "again");
        tap(activity, NfcCard.type2(UID, 144, tlv(new byte[0], 0x55, 0x66)));
        assertShows(activity, "cardResidual", 4);
        // Clear is disabled on first reaching the residual screen; consent has to come first.
        assertEquals(false, find(screen(activity), activity.messages.optString("clear")).isEnabled());
    }

    @Test
    public void nfcOffOrNoTapEndsTheScan() {
        CardPreparationActivity activity = openCardPreparation();
        shadowOf(adapter).setEnabled(false);
        press(activity, "check");
        assertShows(activity, "nfcDisabled", 9);
        assertEquals("NFC_DISABLED", activity.errorCode);

        shadowOf(adapter).setEnabled(true);
        press(activity, "again");
        // With NFC back on but no card presented, 90 seconds of idle time ends the scan with
        // NFC_TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertShows(activity, "failure", 9);
        assertEquals("NFC_TIMEOUT", activity.errorCode);
    }

    /** Reads that fail show the failure screen with the card's code. */
    @Test
    public void unreadableCardsShowTheirCode() throws Exception {
        CardPreparationActivity activity = openCardPreparation();
        press(activity, "check");
        NfcCard lost = NfcCard.type2(UID, 144, tlv(hello()));
        lost.removed = true;
        tap(activity, lost);
        assertShows(activity, "failure", 9);
        assertEquals("NFC_TAG_LOST", activity.errorCode);

        press(activity, "again");
        // The Type 4 file holds length 2 and then the bytes 1 and 2, which preparation refuses
        // with NFC_PREPARE_TYPE4.
        tap(activity, NfcCard.type4(UID, 2048, new byte[]{0, 2, 1, 2}));
        assertEquals("NFC_PREPARE_TYPE4", activity.errorCode);
    }
}
