package io.lanlenix.mirror;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.MessageDigest;
import java.util.HexFormat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as a user would: launches it, finds what its screen shows and clicks it. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainUiBase {
    /** The extra that carries the firmware wizard's ticket back to MainActivity. */
    static final String TICKET = "io.lanlenix.mirror.local-firmware-ticket";

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Launches with the terms already accepted, so the home screen opens. */
    static MainActivity launchHome() {
        RuntimeEnvironment.getApplication().getSharedPreferences("mirror-settings", 0).edit().putBoolean("accepted-terms-v1", true).commit();
        return launch();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what was posted to the session thread, then what it handed back to the UI thread. */
    static void idleSession(MainActivity activity) {
        shadowOf(activity.controller.worker.getLooper()).idle();
        idle();
    }

    static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The visible view whose text (or, for icons, description) is exactly the given text. */
    static View find(View view, CharSequence text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contentEquals(text)) return view;
        if (!(view instanceof TextView) && text.toString().contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the given type in the tree, depth first. */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean shows(MainActivity activity, String key) {
        return find(screen(activity), activity.localize(key)) != null;
    }

    /** Clicks the card or button that shows the text. */
    static void click(View root, CharSequence text) {
        View view = find(root, text);
        assertNotNull("not shown: " + text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void tap(MainActivity activity, String key) {
        click(screen(activity), activity.localize(key));
    }

    /** Opens the settings menu from the top bar and picks the row with the given label. */
    static void menu(MainActivity activity, String label) {
        click(screen(activity), activity.localize("settings"));
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), label);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
