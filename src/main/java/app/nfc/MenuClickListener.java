/*
 * Handles a tap on one entry of MainActivity's popup menu. It always dismisses the popup first,
 * then dispatches on the fixed entry index to start a connection, choose a language, choose a
 * theme, show the welcome screen, save diagnostics or post a task to the controller's handler.
 * Indices other than 0..5 only dismiss the popup.
 */
package app.nfc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import io.lanlenix.mirror.MainActivity;

public final class MenuClickListener implements View.OnClickListener {
    public final int menuItemIndex;
    public final MainActivity activity;
    public final PopupWindow popupWindow;

    public MenuClickListener(MainActivity mainActivity, PopupWindow window, int i) {
        this.activity = mainActivity;
        this.popupWindow = window;
        this.menuItemIndex = i;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // Dismissed before any dialog opens, so the popup never stays on top of it.
        this.popupWindow.dismiss();
        int i2 = this.menuItemIndex;
        switch (i2) {
            case 0:
                mainActivity.startConnection(false);
                break;
            case 1:
                // The chosen language item goes to MainDialogClickListener with code 1.
                new AlertDialog.Builder(mainActivity).setTitle(mainActivity.localize("language")).setItems(mainActivity.languageNames, new MainDialogClickListener(mainActivity, 1)).show();
                break;
            case 2: {
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(mainActivity.dp(20.0f), mainActivity.dp(4.0f), mainActivity.dp(20.0f), mainActivity.dp(20.0f));
                // The layout runs right to left only when the language is "ar".
                linearLayout.setLayoutDirection(mainActivity.language.equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                ScrollView scrollView = new ScrollView(mainActivity);
                scrollView.addView(linearLayout);
                // The dialog is created but not shown until all option cards are added; the cards
                // receive it so they can refer to it.
                Dialog dialog = new AlertDialog.Builder(mainActivity).setTitle(mainActivity.localize("theme")).setView(scrollView).setNegativeButton(mainActivity.localize("close"), null).create();
                // The saved theme defaults to "dark"; the matching card shows the "check" icon and
                // is marked selected.
                String themeMode = mainActivity.settings.getString("theme", "dark");
                // These four arrays are index-aligned, so adding a theme requires an entry in each
                // of them.
                String[] themes = {"dark", "light", "system"};
                String[] icons = {"moon", "sun", "system"};
                String[] titles = {"themeNight", "themeDay", "themeSystem"};
                String[] descriptions = {"themeNightBody", "themeDayBody", "themeSystemBody"};
                for (int j = 0; j < themes.length; j++) {
                    String theme = themes[j];
                    mainActivity.addOptionCard(linearLayout, themeMode.equals(theme) ? "check" : icons[j], mainActivity.localize(titles[j]), mainActivity.localize(descriptions[j]), themeMode.equals(theme), new NfcTask(mainActivity, theme, dialog, 7));
                }
                dialog.show();
                break;
            }
            case 3:
                mainActivity.showWelcome(false);
                break;
            case 4:
                mainActivity.launchSaveDiagnostic();
                break;
            case 5:
                MirrorSession mirrorSession = mainActivity.controller;
                // The work is posted to the controller's handler, so it runs on that handler's
                // thread, not inside this click.
                mirrorSession.handler.post(new TaskRunner(mirrorSession, new ScreenActions(mainActivity, 20), 9));
                break;
        }
    }
}
