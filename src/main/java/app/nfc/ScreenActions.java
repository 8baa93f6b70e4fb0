/*
 * Runs one user-interface action on MainActivity, chosen by an integer code, when it is posted or
 * set as a click handler. Code 13 is the renderer. It rebuilds the content layout from the
 * activity's screen string, errorCode, pendingText and related fields. Every button it adds
 * carries a new ScreenActions with another code, so each render wires up the next step. The other
 * codes start work (advertising, connection, camera, BLE scan, session steps), open dialogs or
 * other activities, or change screen state and render again. All state lives on the activity, so a
 * task sees the values held when it runs, not when it was created.
 */
package app.nfc;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.lanlenix.mirror.CardPreparationActivity;
import io.lanlenix.mirror.MainActivity;
import io.lanlenix.mirror.PolicyCompareActivity;

import java.util.concurrent.CompletableFuture;

public final class ScreenActions implements Runnable {
    /**
     * Codes 0 to 20 select a branch of run; any other value falls to the default branch, which
     * shows the legal dialog with false.
     */
    public final int action;
    public final MainActivity activity;

    public ScreenActions(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String textKey;
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                // Code 0 shows the legal dialog with true, unlike the default branch, which passes
                // false.
                mainActivity.showLegalDialog(true);
                return;
            case 1:
                // Shows languageNames in a dialog; MainDialogClickListener with code 1 handles the
                // choice.
                new AlertDialog.Builder(mainActivity).setTitle(mainActivity.localize("language")).setItems(mainActivity.languageNames, new MainDialogClickListener(mainActivity, 1)).show();
                return;
            case 2:
                // Onboarding must be cleared before render, because the renderer (code 13) returns
                // without drawing anything while onboarding is true.
                mainActivity.onboarding = false;
                mainActivity.render();
                return;
            case 3:
                // Reschedules the monitor only while the activity is not resumed; code 11
                // schedules it unconditionally.
                if (!mainActivity.resumed) {
                    mainActivity.controller.scheduleClose();
                    return;
                }
                return;
            case 4:
                CameraSession qrScanner = mainActivity.qrScanner;
                if (qrScanner != null) {
                    // The camera task runs on the scanner's own handler, not the calling thread;
                    // with no open scanner nothing happens.
                    qrScanner.handler.post(new CameraTask(qrScanner, 1));
                    return;
                }
                return;
            case 5:
                mainActivity.render();
                return;
            case 6:
                mainActivity.onBackPressed();
                return;
            case 7:
                // A result other than PERMISSION_GRANTED means camera access is missing, so
                // awaitingExternalResult is set and permission is requested instead of opening the
                // scanner; the scanner opens here only when permission is already held.
                if (mainActivity.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    mainActivity.awaitingExternalResult = true;
                    mainActivity.requestPermissions(new String[]{"android.permission.CAMERA"}, 11);
                    return;
                } else {
                    mainActivity.showQrScanner();
                    return;
                }
            case 8:
                MirrorSession mirrorSession = mainActivity.controller;
                // Triggered by the button on the operation screen; the work runs as step 3 on the
                // session's handler, not on the UI thread.
                mirrorSession.handler.post(new SessionStep(mirrorSession, 3));
                return;
            case 9:
                // Reached from the home screen's connect card and make-visible button and from the
                // error screen's try-again button.
                mainActivity.startMirror();
                return;
            case 10:
                mainActivity.showHelpDialog();
                return;
            case 11:
                // Used by the close or disconnect button that ends every screen built after the
                // renderer's if-chain.
                mainActivity.controller.scheduleClose();
                return;
            case 12:
                // The home screen's update card starts a connection with false; code 19 passes
                // true after dropping the loaded file.
                mainActivity.startConnection(false);
                return;
            case 13:
                // Nothing is drawn while the activity is finishing or still onboarding, which is
                // why code 2 clears onboarding before rendering.
                if (mainActivity.isFinishing() || mainActivity.onboarding) {
                    return;
                }
                // Flag 128 is FLAG_KEEP_SCREEN_ON: the display stays on for every screen except
                // home and error. The flag is set or cleared on each render, so moving to home or
                // error releases it.
                if (mainActivity.screen.equals("home") || mainActivity.screen.equals("error")) {
                    mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                // Every branch below only appends views to contentLayout, so the base layout must
                // be built first.
                mainActivity.buildBaseLayout();
                if (mainActivity.screen.equals("card-review")) {
                    // Card-review screen: the continue button starts disabled and dimmed to 0.4
                    // alpha. ToggleEnabledListener, given that button and the future, is attached
                    // to the consent checkbox.
                    mainActivity.addHeader("shield", null, mainActivity.localize("nfcEmptyTitle"), mainActivity.localize("nfcEmptyResidual"));
                    mainActivity.addText(mainActivity.localize("nfcEraseNotice"), 16, mainActivity.mutedTextColor);
                    CheckBox checkBox = new CheckBox(mainActivity);
                    checkBox.setText(mainActivity.localize("nfcEraseConsent"));
                    checkBox.setTextSize(17.0f);
                    checkBox.setTextColor(mainActivity.textColor);
                    checkBox.setPadding(mainActivity.dp(8.0f), mainActivity.dp(16.0f), mainActivity.dp(8.0f), mainActivity.dp(16.0f));
                    mainActivity.contentLayout.addView(checkBox, new LinearLayout.LayoutParams(-1, -2));
                    // pendingFuture is read once here and handed to both buttons' tasks and to the
                    // checkbox listener, so all three refer to the same future even if the field
                    // is replaced later.
                    CompletableFuture future = mainActivity.pendingFuture;
                    Button continueButton = mainActivity.addButton(mainActivity.localize("nfcEraseContinue"), true, new NfcTask(mainActivity, checkBox, future, 6));
                    continueButton.setEnabled(false);
                    continueButton.setAlpha(0.4f);
                    checkBox.setOnCheckedChangeListener(new ToggleEnabledListener(continueButton, future));
                    mainActivity.addButton(mainActivity.localize("nfcKeepCard"), false, new ConsentPromptTask(mainActivity, future, 0));
                    mainActivity.addCopyrightFooter();
                    return;
                } else if (mainActivity.screen.startsWith("fw-")) {
                    // All fw- screens share this branch; the five flags are computed once and
                    // reused for title, body, spinner and buttons.
                    boolean receiving = mainActivity.screen.equals("fw-receiving");
                    boolean ready = mainActivity.screen.equals("fw-ready");
                    boolean failed = mainActivity.screen.equals("fw-error");
                    boolean succeeded = mainActivity.screen.equals("fw-success");
                    boolean pairing = mainActivity.screen.equals("fw-pairing");
                    // Any fw- screen not matched here, such as fw-sending, gets the fwSending
                    // title.
                    String title = receiving ? mainActivity.localize("fwReceiving") : ready ? mainActivity.localize("fwPrepareTitle") : mainActivity.screen.equals("fw-searching") ? mainActivity.localize("fwSearching") : pairing ? mainActivity.localize("fwPairTitle") : mainActivity.screen.equals("fw-finishing") ? mainActivity.localize("fwFinishing") : succeeded ? mainActivity.localize("fwSuccess") : failed ? mainActivity.localize("fwFailed") : mainActivity.localize("fwSending");
                    // Only the receiving screen uses the file icon and its own caption; every
                    // other firmware screen uses the bluetooth icon.
                    String icon = receiving ? "file" : "bluetooth";
                    String eyebrow = receiving ? "DESK → MIRROR" : "ACME ORIGINAL";
                    // pendingText, the file name set when a file is loaded or received, is used as
                    // the subtitle only when non-empty.
                    mainActivity.addHeader(icon, eyebrow, title, mainActivity.pendingText.isEmpty() ? null : mainActivity.pendingText);
                    if (receiving) {
                        mainActivity.addText(mainActivity.localize("fwKeepPhone"), 17, mainActivity.mutedTextColor);
                        mainActivity.addProgressSection();
                        mainActivity.addText(mainActivity.localize("fwAfterCopy"), 15, mainActivity.accentColor);
                    } else if (ready) {
                        mainActivity.addText(mainActivity.localize("fwPrepareBody"), 16, mainActivity.mutedTextColor);
                        // The location-permission hint appears before scanning whenever fine
                        // location is not yet granted.
                        if (mainActivity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                            mainActivity.addText(mainActivity.localize("fwLocationPermission"), 14, mainActivity.mutedTextColor);
                        }
                        if (mainActivity.firmwareSession != null) {
                            // Shows the loaded file's size, formatted by
                            // Formatter.formatShortFileSize, next to the ready notice.
                            mainActivity.addText(mainActivity.localize("deviceFileReady") + " · " + Formatter.formatShortFileSize(mainActivity, mainActivity.firmwareSession.size()), 14, mainActivity.accentColor);
                        }
                        mainActivity.addStepRow(1, "fwPower");
                        mainActivity.addStepRow(2, "fwMode");
                        mainActivity.addStepRow(3, "fwNear");
                        // Code 15 requests BLE permissions and starts the scan.
                        mainActivity.addButton(mainActivity.localize("fwReadyAction"), true, new ScreenActions(mainActivity, 15));
                    } else if (pairing) {
                        mainActivity.addOptionCard(mainActivity.contentLayout, "swipe", mainActivity.localize("pairNoticeTitle"), mainActivity.localize("pairNoticeBody"), true, null);
                        mainActivity.addStepRow(1, "pairStep1");
                        mainActivity.addStepRow(2, "pairStep2");
                        mainActivity.addStepRow(3, "pairStep3");
                        mainActivity.addText(mainActivity.localize("pairWaiting"), 15, mainActivity.accentColor);
                        // Code 16 repeats the pairing notice and steps in a dialog that also
                        // offers a settings button.
                        mainActivity.addButton(mainActivity.localize("pairHelp"), false, new ScreenActions(mainActivity, 16));
                    } else if (mainActivity.screen.equals("fw-searching")) {
                        mainActivity.addText(mainActivity.localize("fwNear"), 17, mainActivity.mutedTextColor);
                        mainActivity.addText(mainActivity.localize("fwMode"), 16, mainActivity.mutedTextColor);
                    } else if (succeeded) {
                        mainActivity.addOptionCard(mainActivity.contentLayout, "check", mainActivity.localize("fwSuccess"), mainActivity.localize("fwSuccessBody"), true, null);
                    } else if (failed) {
                        String code = mainActivity.errorCode;
                        // Codes starting with LOCAL_FIRMWARE_ select deviceReadError; any other
                        // code, or null, selects fwRetryBody. The raw code is still shown
                        // underneath when present.
                        if (code != null && code.startsWith("LOCAL_FIRMWARE_")) {
                            textKey = "deviceReadError";
                        } else {
                            textKey = "fwRetryBody";
                        }
                        mainActivity.addText(mainActivity.localize(textKey), 17, mainActivity.mutedTextColor);
                        if (mainActivity.errorCode != null) {
                            mainActivity.addText(mainActivity.errorCode, 14, mainActivity.mutedTextColor);
                        }
                        // Two specific BLE codes each add a matching location hint below the code.
                        if ("BLE_LOCATION_DISABLED".equals(mainActivity.errorCode)) {
                            mainActivity.addText(mainActivity.localize("fwLocation"), 16, mainActivity.textColor);
                        }
                        if ("BLE_LOCATION_PERMISSION".equals(mainActivity.errorCode)) {
                            mainActivity.addText(mainActivity.localize("fwLocationPermission"), 16, mainActivity.textColor);
                        }
                        if (mainActivity.firmwareSession != null) {
                            // Retry is offered only while a file is still loaded; code 17 returns
                            // to fw-ready with errorCode cleared, keeping the same file.
                            mainActivity.addButton(mainActivity.localize("fwRetry"), true, new ScreenActions(mainActivity, 17));
                        }
                    } else {
                        // Covers fw-sending, fw-finishing and any other unlisted fw- screen.
                        mainActivity.addProgressSection();
                        mainActivity.addText(mainActivity.localize("fwKeepClose"), 17, mainActivity.mutedTextColor);
                    }
                    // The indeterminate spinner is added only where no definite progress or final
                    // state is shown: fw-searching, fw-pairing, fw-finishing and unlisted fw-
                    // screens, centred.
                    if (!ready && !failed && !succeeded && !receiving && !mainActivity.screen.equals("fw-sending")) {
                        ProgressBar progressBar = new ProgressBar(mainActivity);
                        progressBar.setIndeterminateTintList(ColorStateList.valueOf(mainActivity.accentColor));
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mainActivity.dp(28.0f), mainActivity.dp(28.0f));
                        layoutParams.gravity = Gravity.CENTER;
                        layoutParams.topMargin = mainActivity.dp(12.0f);
                        mainActivity.contentLayout.addView(progressBar, layoutParams);
                    }
                    if (failed) {
                        mainActivity.addButton(mainActivity.localize("diagnostic"), false, new ScreenActions(mainActivity, 18));
                    }
                    // The change-file button exists only when localFirmware is true on the ready
                    // or error screen; pairButtons then places it with the close or cancel button.
                    Button changeFileButton = (!mainActivity.localFirmware || !(ready || failed)) ? null : mainActivity.addButton(mainActivity.localize("deviceChangeFile"), false, new ScreenActions(mainActivity, 19));
                    // Success and error screens label this button close, all others cancel;
                    // CancelConfirmTask receives the receiving, success, error and ready flags to
                    // decide what to do.
                    Button closeButton = mainActivity.addButton(mainActivity.localize(succeeded || failed ? "close" : "cancel"), false, new CancelConfirmTask(mainActivity, receiving, succeeded, failed, ready));
                    if (changeFileButton != null) {
                        mainActivity.pairButtons(changeFileButton, closeButton);
                    }
                    mainActivity.addCopyrightFooter();
                    return;
                } else if (mainActivity.screen.equals("home")) {
                    // Home returns directly, so it never gets the close or disconnect button added
                    // at the end.
                    mainActivity.addHeader("bluetooth", "ACME MIRROR", mainActivity.localize("homeTitle"), mainActivity.localize("homeBody"));
                    mainActivity.addOptionCard(mainActivity.contentLayout, "qr", mainActivity.localize("homeConnectTitle"), mainActivity.localize("homeConnectBody"), false, new ScreenActions(mainActivity, 9));
                    mainActivity.addOptionCard(mainActivity.contentLayout, "file", mainActivity.localize("homeUpdateTitle"), mainActivity.localize("homeUpdateBody"), false, new ScreenActions(mainActivity, 12));
                    // This card takes its texts from PolicyCompareActivity.text rather than
                    // localize, and code 14 opens that activity.
                    mainActivity.addOptionCard(mainActivity.contentLayout, "qr", PolicyCompareActivity.text(mainActivity, "offline"), PolicyCompareActivity.text(mainActivity, "compareHelp"), false, new ScreenActions(mainActivity, 14));
                    mainActivity.addOptionCard(mainActivity.contentLayout, "shield", mainActivity.localize("privacyTitle"), mainActivity.localize("privacyShort"), true, null);
                    mainActivity.addButton(mainActivity.localize("makeVisible"), true, new ScreenActions(mainActivity, 9));
                    mainActivity.addCopyrightFooter();
                    return;
                } else if (mainActivity.screen.equals("visible") || mainActivity.screen.equals("starting")) {
                    mainActivity.addText(mainActivity.localize("visibleTitle"), 27, mainActivity.textColor);
                    mainActivity.addText(mainActivity.localize(mainActivity.screenBodyId), 18, mainActivity.mutedTextColor);
                    if (mainActivity.errorCode != null) {
                        String code = mainActivity.errorCode;
                        // A six-digit value is split for reading, so 123456 becomes 123 456; other
                        // values stay unchanged. Bold monospace, wide spacing, left-to-right text
                        // direction and centring keep the digits in order.
                        if (code.matches("[0-9]{6}")) {
                            code = mainActivity.errorCode.substring(0, 3) + " " + mainActivity.errorCode.substring(3);
                        }
                        TextView codeView = mainActivity.addText(code, 43, mainActivity.textColor);
                        codeView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                        codeView.setLetterSpacing(0.18f);
                        codeView.setTextDirection(View.TEXT_DIRECTION_LTR);
                        codeView.setGravity(Gravity.CENTER);
                    }
                    // Unlike home, card-review and firmware screens, this branch and the ones
                    // after it do not return, so each ends with the close or disconnect button and
                    // footer added after the chain.
                    mainActivity.addText("-vaultmirror-", 16, mainActivity.accentColor);
                } else if (mainActivity.screen.equals("qr")) {
                    mainActivity.addText(mainActivity.localize("qrTitle"), 27, mainActivity.textColor);
                    mainActivity.addText(mainActivity.localize(mainActivity.screenBodyId), 18, mainActivity.mutedTextColor);
                    if (mainActivity.errorCode != null) {
                        mainActivity.addText(mainActivity.errorCode, 14, mainActivity.mutedTextColor);
                    }
                    mainActivity.addText(mainActivity.localize("qrPrivate"), 16, mainActivity.mutedTextColor);
                    mainActivity.addButton(mainActivity.localize("readQr"), true, new ScreenActions(mainActivity, 7));
                } else if (mainActivity.screen.equals("qr-read")) {
                    // The title key comes from ScanSupport.qrTypeFor applied to requestPurpose.
                    mainActivity.addText(mainActivity.localize(ScanSupport.qrTypeFor(mainActivity.requestPurpose)), 27, mainActivity.textColor);
                    mainActivity.addText(mainActivity.localize(mainActivity.screenBodyId), 18, mainActivity.mutedTextColor);
                    mainActivity.addText(mainActivity.localize("qrPrivacy"), 16, mainActivity.accentColor);
                    mainActivity.addButton(mainActivity.localize("readQr"), true, new ScreenActions(mainActivity, 7));
                } else if (mainActivity.screen.equals("operation")) {
                    mainActivity.addText(mainActivity.localize("operationTitle"), 27, mainActivity.textColor);
                    // The badge is chosen by requestPurpose first (psbt prefix, then link); only
                    // otherwise does cardProfile being standard decide between the two remaining
                    // labels.
                    TextView badge = mainActivity.addText(mainActivity.requestPurpose.startsWith("psbt") ? "8K · PSBT AIRGAP" : mainActivity.requestPurpose.equals("link") ? "ACME · NFC" : mainActivity.cardProfile.equals("standard") ? "STANDARD · NTAG216" : "ACME · 8K", 21, mainActivity.textColor);
                    badge.setPadding(mainActivity.dp(20.0f), mainActivity.dp(28.0f), mainActivity.dp(20.0f), mainActivity.dp(28.0f));
                    badge.setBackground(mainActivity.roundedBackground(mainActivity.cardColor));
                    // link gives linkPrompt, psbt-read psbtReadPrompt, psbt-write psbtWritePrompt;
                    // everything else uses cloneStandard or cloneK8 depending on cardProfile.
                    mainActivity.addText(mainActivity.localize(mainActivity.requestPurpose.equals("link") ? "linkPrompt" : mainActivity.requestPurpose.equals("psbt-read") ? "psbtReadPrompt" : mainActivity.requestPurpose.equals("psbt-write") ? "psbtWritePrompt" : mainActivity.cardProfile.equals("standard") ? "cloneStandard" : "cloneK8"), 19, mainActivity.textColor);
                    if (mainActivity.requestPurpose.equals("decrypt")) {
                        mainActivity.addText(mainActivity.localize("decryptAfter"), 17, mainActivity.mutedTextColor);
                    }
                    // link and psbt-read show readSafety, psbt-write writeApproval, anything else
                    // cardSafety; for example requestPurpose decrypt gets cardSafety whatever
                    // cardProfile is.
                    mainActivity.addText(mainActivity.localize(!mainActivity.requestPurpose.equals("link") && !mainActivity.requestPurpose.equals("psbt-read") ? mainActivity.requestPurpose.equals("psbt-write") ? "writeApproval" : "cardSafety" : "readSafety"), 16, mainActivity.accentColor);
                    mainActivity.addText(mainActivity.localize("nfcPosition"), 16, mainActivity.mutedTextColor);
                    // Only link and psbt-read are labelled startReading; every other operation,
                    // psbt-write included, is labelled confirmWrite, and both run code 8.
                    mainActivity.addButton(mainActivity.localize(!mainActivity.requestPurpose.equals("link") && !mainActivity.requestPurpose.equals("psbt-read") ? "confirmWrite" : "startReading"), true, new ScreenActions(mainActivity, 8));
                } else {
                    // Remaining screens pick a title by name; any other name, such as nfc, falls
                    // back to operationTitle.
                    if (mainActivity.screen.equals("error")) {
                        textKey = "errorTitle";
                    } else if (mainActivity.screen.equals("operation-error")) {
                        textKey = "operationErrorTitle";
                    } else if (mainActivity.screen.equals("done")) {
                        textKey = "completedTitle";
                    } else {
                        textKey = mainActivity.screen.equals("ready") ? "readyTitle" : "operationTitle";
                    }
                    mainActivity.addText(mainActivity.localize(textKey), 27, mainActivity.textColor);
                    mainActivity.addText(mainActivity.localize(mainActivity.screenBodyId), 20, mainActivity.textColor);
                    // While waiting for a card, the nfc screen adds a larger 36dp spinner and the
                    // hold-card hint.
                    if (mainActivity.screen.equals("nfc")) {
                        ProgressBar progressBar3 = new ProgressBar(mainActivity);
                        progressBar3.setIndeterminateTintList(ColorStateList.valueOf(mainActivity.accentColor));
                        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(mainActivity.dp(36.0f), mainActivity.dp(36.0f));
                        layoutParams3.gravity = Gravity.CENTER;
                        layoutParams3.topMargin = mainActivity.dp(20.0f);
                        layoutParams3.bottomMargin = mainActivity.dp(14.0f);
                        mainActivity.contentLayout.addView(progressBar3, layoutParams3);
                        mainActivity.addText(mainActivity.localize("holdCard"), 18, mainActivity.mutedTextColor);
                    }
                    if (mainActivity.errorCode != null) {
                        mainActivity.addText(mainActivity.errorCode, 14, mainActivity.mutedTextColor);
                    }
                    // Only error offers try again (code 9); both error and operation-error offer
                    // help (code 10).
                    if (mainActivity.screen.equals("error")) {
                        mainActivity.addButton(mainActivity.localize("tryAgain"), true, new ScreenActions(mainActivity, 9));
                    }
                    if (mainActivity.screen.equals("error") || mainActivity.screen.equals("operation-error")) {
                        mainActivity.addButton(mainActivity.localize("helpTitle"), false, new ScreenActions(mainActivity, 10));
                    }
                }
                // The error screen labels this code-11 button close; every other screen reaching
                // this line labels it disconnect.
                mainActivity.addButton(mainActivity.localize(mainActivity.screen.equals("error") ? "close" : "disconnect"), false, new ScreenActions(mainActivity, 11));
                mainActivity.addCopyrightFooter();
                return;
            case 14:
                mainActivity.startActivity(new Intent(mainActivity, PolicyCompareActivity.class));
                return;
            case 15:
                mainActivity.startBleScan();
                return;
            case 16:
                // Repeats the pairing notice and three steps, separated by blank lines. Continue
                // has no listener and only dismisses; the neutral button is handled by
                // MainDialogClickListener with code 3.
                new AlertDialog.Builder(mainActivity).setTitle(mainActivity.localize("pairNoticeTitle")).setMessage(mainActivity.localize("pairNoticeBody") + "\n\n" + mainActivity.localize("pairStep1") + "\n\n" + mainActivity.localize("pairStep2") + "\n\n" + mainActivity.localize("pairStep3")).setPositiveButton(mainActivity.localize("continue"), null).setNeutralButton(mainActivity.localize("pairSettings"), new MainDialogClickListener(mainActivity, 3)).show();
                return;
            case 17:
                // Retry returns to the ready screen without touching firmwareSession, so the same
                // loaded file is offered again.
                mainActivity.screen = "fw-ready";
                mainActivity.errorCode = null;
                mainActivity.render();
                return;
            case 18:
                mainActivity.launchSaveDiagnostic();
                return;
            case 19:
                // Drops the loaded file before starting a connection with true; this is the
                // change-file button's action.
                mainActivity.resetFirmwareSession();
                mainActivity.startConnection(true);
                return;
            case 20:
                // Checked at run time because the task can run after the activity has started
                // finishing; in that case nothing is started.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                mainActivity.startActivity(new Intent(mainActivity, CardPreparationActivity.class));
                return;
            default:
                mainActivity.showLegalDialog(false);
                return;
        }
    }
}
