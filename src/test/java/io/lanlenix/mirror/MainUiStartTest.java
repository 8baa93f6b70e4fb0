/*
 * Launches the main activity on a first run and checks that it opens on the welcome screen with
 * the acceptance box unticked.
 */
package io.lanlenix.mirror;

import android.widget.CheckBox;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class MainUiStartTest extends MainUiBase {
    @Test
    public void firstRunShowsTheWelcomeWithItsUncheckedAcceptanceBox() {
        MainActivity activity = launch();
        // The key must resolve to real text, not to itself, before the screen is searched for that
        // text.
        assertNotEquals("welcomeTitle", activity.localize("welcomeTitle"));
        assertTrue(shows(activity, "welcomeTitle"));
        assertFalse(((CheckBox) find(screen(activity), activity.localize("acceptTerms"))).isChecked());
    }
}
