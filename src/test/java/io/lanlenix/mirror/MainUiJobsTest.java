/*
 * Drives the main screen's jobs through its views: first-run terms acceptance, language and theme
 * choices that survive relaunch, the diagnostic save and its failure alert, and the settings-menu
 * entries that start other activities. Settings persist in SharedPreferences, so each fresh launch
 * within a test reads what the previous one saved. Dialogs, popup menus and started activities are
 * read back through Robolectric shadows. The session thread is idled wherever a step is posted
 * there before the activity starts something.
 */
package io.lanlenix.mirror;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.nfc.MirrorSession;
import app.nfc.ScanSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The six jobs of the main screen, each driven through the views MainActivity shows. */
public class MainUiJobsTest extends MainUiBase {
    @Test
    public void firstRunAcceptanceOpensHomeForGoodAndBackLeaves() {
        // Without accepted terms the launch opens the welcome screen, and back there finishes the
        // activity.
        MainActivity leaving = launch();
        leaving.onBackPressed();
        assertTrue(leaving.isFinishing());

        MainActivity activity = launch();
        Button proceed = (Button) find(screen(activity), activity.localize("continue"));
        // Continue stays disabled until the terms are accepted.
        assertFalse(proceed.isEnabled());
        tap(activity, "acceptTerms");
        assertTrue(proceed.isEnabled());
        tap(activity, "continue");
        assertTrue(activity.settings.getBoolean("accepted-terms-v1", false));
        assertTrue(shows(activity, "homeTitle"));
        // A new launch reads the saved flag and opens home directly.
        assertTrue(shows(launch(), "homeTitle"));
    }

    @Test
    public void termsFollowTheLanguageAndLicencesJoinThreeFiles() throws Exception {
        MainActivity activity = launch();
        tap(activity, "language");
        // Item 3 of the language list is French, as the terms check below expects.
        shadowOf(dialog()).clickOnItem(3);
        idle();
        tap(activity, "legalRead");
        assertNotNull(find(dialogView(), activity.termsStrings.getString("fr")));
        tap(activity, "legalLicenses");
        // The licences dialog shows LICENSE, Apache-2.0.txt and NOTICE joined by blank lines, in
        // that order.
        assertNotNull(find(dialogView(), activity.readAssetText("LICENSE") + "\n\n" + activity.readAssetText("Apache-2.0.txt") + "\n\n" + activity.readAssetText("NOTICE")));
    }

    @Test
    public void germanRedrawsTheTextsAndIsKeptFromWelcomeOrMenu() throws Exception {
        MainActivity activity = launch();
        tap(activity, "language");
        // Item 5 is German, and the welcome texts must redraw in it before the terms are accepted.
        shadowOf(dialog()).clickOnItem(5);
        idle();
        JSONObject german = activity.localeStrings.getJSONObject("de");
        assertNotNull(find(screen(activity), german.getString("welcomeTitle")));
        assertNotNull(find(screen(activity), german.getString("acceptTerms")));
        tap(activity, "acceptTerms");
        tap(activity, "continue");
        // The language chosen on the welcome screen is kept for later launches.
        MainActivity next = launch();
        assertNotNull(find(screen(next), german.getString("homeTitle")));
        assertNotNull(find(screen(next), german.getString("makeVisible")));

        menu(next, next.localize("language"));
        // Item 1 is English, chosen this time from the settings menu.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        JSONObject english = next.localeStrings.getJSONObject("en");
        assertNotNull(find(screen(next), english.getString("homeTitle")));
        assertNotNull(find(screen(launch()), english.getString("homeTitle")));
    }

    @Test
    @Config(qualifiers = "night")
    public void themeSwitchesThePaletteAndIsKept() {
        MainActivity activity = launchHome();
        // The night qualifier makes the default theme use the dark background.
        assertEquals(Color.parseColor("#292A37"), background(activity));
        menu(activity, activity.localize("theme"));
        click(dialogView(), activity.localize("themeDay"));
        assertEquals(Color.parseColor("#F5F6F9"), background(activity));

        MainActivity next = launchHome();
        assertEquals(Color.parseColor("#F5F6F9"), background(next));
        menu(next, next.localize("theme"));
        // Back to the system setting, which follows the night qualifier again.
        click(dialogView(), next.localize("themeSystem"));
        assertEquals(Color.parseColor("#292A37"), background(next));
    }

    @Test
    public void helpAndMenuSaveTheDiagnosticOrAlertWhenItCannotBeWritten() throws Exception {
        MainActivity activity = launchHome();
        MirrorSession.log("diagnostic-probe");
        // A static counter visible to all tests, so it is reset in finally.
        ScanSupport.scans = 3;
        try {
            // Shows an error together with a dialog; the dialog is dismissed so the help entry can
            // open its own.
            activity.state("error", "connectionError", null);
            idle();
            dialog().dismiss();
            tap(activity, "helpTitle");
            // The help dialog's positive button starts the save picker that saveAs answers.
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Uri document = Uri.parse("content://io.lanlenix.test/diagnostic.txt");
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
            saveAs(activity, document);
            assertTrue(written.toString("UTF-8").contains("diagnostic-probe"));
            assertTrue(written.toString("UTF-8").contains("scans=3"));

            menu(activity, activity.localize("diagnostic"));
            // No output stream is registered for this document, and the test expects the failed
            // write to end in the connectionError alert.
            saveAs(activity, Uri.parse("content://io.lanlenix.test/unwritable.txt"));
            assertEquals(activity.localize("connectionError"), shadowOf(dialog()).getMessage().toString());
        } finally {
            ScanSupport.scans = 0;
        }
    }

    @Test
    public void menuOpensFirmwareWizardCardPreparationAndTerms() {
        MainActivity activity = launchHome();
        menu(activity, activity.localize("deviceFirmwareMenu"));
        idleSession(activity);
        ShadowActivity.IntentForResult wizard = shadowOf(activity).getNextStartedActivityForResult();
        // 61 is the wizard's request code, which onActivityResult later matches.
        assertEquals(61, wizard.requestCode);
        assertEquals(DeviceFirmwareActivity.class.getName(), wizard.intent.getComponent().getClassName());

        // Card preparation is started without asking for a result.
        menu(activity, CardPreparationActivity.title(activity));
        idleSession(activity);
        assertEquals(CardPreparationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu(activity, activity.localize("terms"));
        assertTrue(shows(activity, "termsTitle"));
        tap(activity, "close");
        assertTrue(shows(activity, "homeTitle"));
    }

    static int background(MainActivity activity) {
        // The colour is read from the first child of the content root, the view the theme paints.
        return ((ColorDrawable) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
    }

    /** Answers the document picker that the diagnostic option opened with the given document. */
    static void saveAs(MainActivity activity, Uri document) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // 30 is the request code the diagnostic save uses.
        assertEquals(30, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        idle();
    }
}
