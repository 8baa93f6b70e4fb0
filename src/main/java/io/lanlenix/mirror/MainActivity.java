/*
 * Runs the whole app as one activity that builds every screen in code. The `screen` string picks
 * what `render` draws, and the back, permission and result handlers branch on it. Mirror-session
 * callbacks may come from any thread, so each is wrapped in a task and run through
 * `runOnUiThread`. Permission and system-activity results are routed by request code back into
 * `startMirror`, `startBleScan` or `showQrScanner`, or to an error screen. `sessionId` and
 * `progressGeneration` are raised on teardown and handed to posted tasks and the scanner host. The
 * `add*` helpers write into `contentLayout` and `footerLayout`, so `buildBaseLayout` must run
 * before them.
 */
package io.lanlenix.mirror;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.activity.StepGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

import app.nfc.ActionClickListener;
import app.nfc.ActivityClickListener;
import app.nfc.BleMirrorServer;
import app.nfc.BleScanTask;
import app.nfc.CameraSession;
import app.nfc.ConsentPromptTask;
import app.nfc.DispatchTask;
import app.nfc.FirmwareBuffer;
import app.nfc.FirmwareController;
import app.nfc.FirmwareBufferTask;
import app.nfc.FirmwareLaunchTask;
import app.nfc.FirmwareUploader;
import app.nfc.IconView;
import app.nfc.InsetsListener;
import app.nfc.MainDialogClickListener;
import app.nfc.MirrorListener;
import app.nfc.MirrorSession;
import app.nfc.MonotonicClock;
import app.nfc.NfcTask;
import app.nfc.ScannerHost;
import app.nfc.ScanSupport;
import app.nfc.ScreenActions;
import app.nfc.SessionStep;
import app.nfc.SigningRequest;
import app.nfc.StartupTask;
import app.nfc.StateUpdate;
import app.nfc.StatusUpdater;
import app.nfc.TaskRunner;
import app.nfc.ToggleEnableListener;
import app.nfc.ViewClickHandler;

public final class MainActivity extends Activity implements MirrorListener{
    /**
     * These are the only codes `onCreate` accepts. Any other saved or system language falls back
     * to "en". The array is index-aligned with `languageNames`.
     */
    public final String[] supportedLanguages = {"es", "en", "pt", "fr", "it", "de", "tr", "pl", "ru", "ja", "ko", "ar"};
    /**
     * Display names in the same order as `supportedLanguages`, so entry i names code i.
     */
    public final String[] languageNames = {"Español", "English", "Português", "Français", "Italiano", "Deutsch", "Türkçe", "Polski", "Русский", "日本語", "한국어", "العربية"};
    /**
     * Bound to the main looper, so the delayed tasks `onStop` posts run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FirmwareController scanSession;
    public FirmwareBuffer firmwareSession;
    public MirrorSession controller;
    /**
     * Key of the current screen, which `render`, `onBackPressed` and the permission handler branch
     * on. Keys starting with "fw-" belong to the firmware flow, and "home" is the only screen
     * where back leaves the activity.
     */
    public String screen = "home";
    /**
     * Set by `showFirmwareError` and cleared by `resetFirmwareSession`. `showHelpDialog` switches
     * to NFC help when it starts with "NFC_".
     */
    public String errorCode;
    public JSONObject localeStrings;
    public JSONObject termsStrings;
    public String language;
    public String pendingText = "";
    /**
     * The NFC card profile that goes with `requestPurpose` on the card screen (e.g. "standard").
     */
    public String cardProfile;
    public LinearLayout contentLayout;
    public LinearLayout footerLayout;
    public TextView percentLabel;
    public ProgressBar progressBar;
    public SharedPreferences settings;
    public CompletableFuture pendingFuture;
    public CameraSession qrScanner;
    /**
     * True while the welcome or terms screen is shown. `welcomeIsFirstRun` then decides whether
     * back finishes the activity or just closes the terms.
     */
    public boolean onboarding;
    public boolean welcomeIsFirstRun;
    public String requestPurpose;
    /**
     * True only while the layout from `showQrScanner` is up. `buildBaseLayout` and `onStop` clear
     * it, and back from it re-renders.
     */
    public boolean qrScreen;
    /**
     * Raised by `onDestroy`, `resetFirmwareSession` and every new BLE scan. The scan's `StepGroup`
     * gets the new value, and the delayed task from `onStop` gets the value at stop time.
     */
    public int sessionId;
    /**
     * Replaced in `onCreate` by the Runnable that `registerBackCallback` returns, and run once in
     * `onDestroy`.
     */
    public Runnable cleanup = new StartupTask(2);
    public boolean resumed;
    /**
     * Set just before a permission request or a system activity is started, and cleared when any
     * result arrives. While it is set, `onStop` posts a 30-second task instead of scheduling the
     * session monitor.
     */
    public boolean awaitingExternalResult;
    /**
     * Makes `startConnection` post its launch task at most once per activity instance.
     */
    public boolean connectionStarted;
    /**
     * Raised by every layout rebuild and by `onStop`. `showQrScanner` captures the new value for
     * its `ScannerHost`.
     */
    public int progressGeneration;
    /**
     * Set when the local firmware request returns OK and cleared by `resetFirmwareSession`.
     */
    public boolean localFirmware;
    public String screenBodyId = "homeBody";
    /**
     * Feeds `updateProgress` together with `progressTotal`. It is reset to zero each time a BLE
     * scan starts.
     */
    public int progressDone;
    public int progressTotal;

    /**
     * None of these listener callbacks touch views directly. Each hands its arguments to a task
     * that runs on the UI thread.
     */
    @Override
    public void operation(String purpose, String cardProfile) {
        runOnUiThread(new NfcTask(this, purpose, cardProfile, 5));
    }

    @Override
    public void scanQr(String purpose) {
        runOnUiThread(new TaskRunner(this, purpose, 5));
    }

    @Override
    public void state(String nextScreen, String bodyId, String errorCode) {
        runOnUiThread(new StatusUpdater(this, errorCode, nextScreen, bodyId));
    }

    /**
     * Shares `ConsentPromptTask` with `confirmEmptyCard` and differs only by the mode argument.
     * The caller's future is passed on unresolved.
     */
    public void confirm(CompletableFuture<Boolean> future) {
        runOnUiThread(new ConsentPromptTask(this, future, 1));
    }

    @Override
    public void confirmEmptyCard(CompletableFuture<Boolean> future) {
        runOnUiThread(new ConsentPromptTask(this, future, 2));
    }

    @Override
    public void firmwareProgress(String stage, int done, int total) {
        runOnUiThread(new StateUpdate(this, stage, done, total));
    }

    @Override
    public void firmwareReady(FirmwareBuffer firmware) {
        runOnUiThread(new FirmwareBufferTask(this, firmware, 0));
    }

    @Override
    public void onCreate(Bundle b) {
        // The theme is applied before `super.onCreate`, so the window is created with the light or
        // dark style.
        applyThemeFromPrefs();
        super.onCreate(b);
        cleanup = ScanSupport.registerBackCallback(this, new ScreenActions(this, 6));
        // `FLAG_SECURE` blocks screenshots and blanks the window in the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        settings = getSharedPreferences("mirror-settings", MODE_PRIVATE);
        language = settings.getString("language", Locale.getDefault().getLanguage());
        // A device language such as "nl" is not in the list, so it becomes "en".
        if (!Arrays.asList(supportedLanguages).contains(language)) language = "en";
        // Both JSON assets are required. `localize` and the terms dialog read them, so a failure
        // stops creation with `IllegalStateException`.
        try {
            localeStrings = new JSONObject(readAssetText("mirror-locales.json"));
            termsStrings = new JSONObject(readAssetText("terms.i18n.json"));
        } catch (Exception e) {
            throw new IllegalStateException("Offline resources unavailable");
        }
        controller = new MirrorSession(this, this);
        BleMirrorServer.restoreAdapterName(this);
        // Until "accepted-terms-v1" is stored as true, the first-run welcome with its acceptance
        // checkbox replaces the normal screen.
        if (!settings.getBoolean("accepted-terms-v1", false)) showWelcome(true);
        else render();
    }

    @Override public void onResume() {
        super.onResume();
        resumed = true;
        // Tells the QR controller the activity is in the foreground. `onPause` reverses this
        // before calling super.
        controller.tagWriter.setReaderForeground(true);
    }

    @Override public void onPause() {
        controller.tagWriter.setReaderForeground(false);
        super.onPause();
    }

    /**
     * Any touch stamps user activity on the session thread, so a request the user is working on
     * is not expired by the 45-second input limit.
     */
    @Override public void onUserInteraction() {
        controller.handler.post(new DispatchTask(new SigningRequest(controller.sequence, null, controller), controller.sequence, 3));
    }

    /**
     * The camera is released on every stop. Then only one follow-up is chosen. With firmware
     * pending or on "fw-success", a `DispatchTask` bound to the current `sessionId` is posted for
     * 120 s. While a system dialog is awaited, a 30-second task is posted. Otherwise the session
     * monitor is scheduled.
     */
    @Override public void onStop() {
        super.onStop();
        resumed = false;
        if (qrScanner != null) {
            qrScanner.close();
            qrScanner = null;
        }
        qrScreen = false;
        progressGeneration++;
        if (firmwareSession != null || screen.equals("fw-success")) mainHandler.postDelayed(new DispatchTask(this, sessionId, 1), 120000);
        else if (awaitingExternalResult) mainHandler.postDelayed(new ScreenActions(this, 3), 30000);
        else controller.scheduleClose();
    }

    @Override public void onDestroy() {
        // `sessionId` is raised before teardown. The scan and mirror shutdowns are posted to their
        // own handlers rather than called on this thread.
        cleanup.run();
        sessionId++;
        if (scanSession != null) scanSession.handler.post(new BleScanTask(scanSession, 1));
        if (firmwareSession != null) firmwareSession.close();
        if (qrScanner != null) qrScanner.close();
        if (controller != null) controller.handler.post(new SessionStep(controller, 1));
        super.onDestroy();
    }

    /**
     * Request codes: 61 is local firmware, 20 is Bluetooth enable for mirroring, 21 is Bluetooth
     * enable for the BLE scan, and 30 is the diagnostic document.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result ends the wait, including codes not handled below.
        awaitingExternalResult = false;
        FirmwareBuffer firmware = null;
        if (requestCode == 61) {
            if (resultCode == RESULT_OK) {
                localFirmware = true;
                if (data != null) {
                    FirmwareUploader handoff = FirmwareUploader.defaultUploader;
                    String ticket = data.getStringExtra("io.lanlenix.mirror.local-firmware-ticket");
                    // The handed-off firmware is only taken with the matching ticket and within 30 seconds.
                    synchronized (handoff) {
                        if ((FirmwareBuffer) handoff.resource != null) {
                            // Age comes from the handoff's monotonic clock. For example, created
                            // at 1000 and read at 32000 gives 31000, which is outside the window,
                            // so the handoff is cleared.
                            long age = ((MonotonicClock) handoff.source).getAsLong() - handoff.deadline;
                            if (age >= 0L && age < 30000L) {
                                // A null or wrong ticket leaves the handoff untouched, and
                                // `firmware` stays null.
                                if (ticket != null && ticket.equals((String) handoff.handle)) {
                                    // Invalid firmware is cleared. Valid firmware is taken and its
                                    // slot and ticket emptied, so one handoff is claimed only
                                    // once.
                                    if (!FirmwareUploader.isValidFirmware((FirmwareBuffer) handoff.resource)) {
                                        handoff.releaseFirmware();
                                    } else {
                                        firmware = (FirmwareBuffer) handoff.resource;
                                        handoff.resource = null;
                                        handoff.handle = null;
                                    }
                                }
                            } else {
                                handoff.releaseFirmware();
                            }
                        }
                    }
                }
                // Every failed path above arrives here with null and shows the
                // LOCAL_FIRMWARE_HANDOFF error.
                if (firmware == null) {
                    MirrorSession.log("local-handoff-missing");
                    showFirmwareError("LOCAL_FIRMWARE_HANDOFF");
                    return;
                }
                if (!isFinishing() && !isDestroyed()) {
                    MirrorSession.log("local-original-ready bytes " + firmware.size());
                    firmwareReady(firmware);
                    return;
                }
                // The activity is finishing, so the buffer taken above is closed here because
                // nothing else holds it.
                firmware.close();
            }
        } else {
            if (requestCode == 20) {
                if (resultCode == RESULT_OK) {
                    startMirror();
                } else {
                    state("error", "bluetoothEnable", null);
                }
            }
            if (requestCode == 21) {
                if (resultCode == RESULT_OK) {
                    startBleScan();
                } else {
                    showFirmwareError("BLE_UNAVAILABLE");
                }
            }
            // The chosen document receives the session diagnostic log followed by the environment
            // report, as UTF-8. Any exception while opening or writing shows a `connectionError`
            // alert.
            if (requestCode == 30 && resultCode == RESULT_OK && data != null && data.getData() != null) {
                try (OutputStream stream = getContentResolver().openOutputStream(data.getData())) {
                    stream.write((controller.buildDiagnostics() + ScanSupport.describeStats()).getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    new AlertDialog.Builder(this).setMessage(localize("connectionError")).setPositiveButton(localize("close"), null).show();
                }
            }
        }
    }

    /**
     * Checked in priority order: QR screen, onboarding, firmware screens, then home. Any other
     * screen, including "fw-receiving", falls through to scheduling the session monitor.
     */
    @Override
    public void onBackPressed() {
        if (qrScreen) {
            render();
            return;
        }
        if (onboarding) {
            // On first run, back leaves the app without accepting. Later, it only closes the terms
            // screen.
            if (welcomeIsFirstRun) {
                finish();
                return;
            }
            onboarding = false;
            render();
            return;
        }
        if (screen.startsWith("fw-") && !screen.equals("fw-receiving")) {
            // While a scan is running, outside the error screen, the user must confirm the cancel
            // in a dialog. Otherwise the firmware session is reset at once.
            if (scanSession != null && !screen.equals("fw-error")) {
                new AlertDialog.Builder(this).setTitle(localize("cancel")).setMessage(localize("fwCancelBody"))
                        .setNegativeButton(localize("continue"), null).setPositiveButton(localize("cancel"), new MainDialogClickListener(this, 4)).show();
                return;
            }
            resetFirmwareSession();
            return;
        }
        if (screen.equals("home")) {
            super.onBackPressed();
            return;
        }
        controller.scheduleClose();
    }

    /**
     * Request codes: 10 is mirror advertising, 11 is camera for `showQrScanner`, and 12 is BLE
     * scan.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        awaitingExternalResult = false;
        String nextScreen = "qr";
        // Camera results only count on a QR screen, BLE scan results only with a pending firmware.
        if ((requestCode != 11 || screen.equals("qr") || screen.equals("qr-read")) && (requestCode != 12 || firmwareSession != null)) {
            // An empty `grantResults`, as from a cancelled request, counts as denied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                if (requestCode == 12) {
                    // A BLE denial reports BLE_LOCATION_PERMISSION when fine location is missing,
                    // otherwise MIRROR_PERMISSION.
                    showFirmwareError(checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED ? "BLE_LOCATION_PERMISSION" : "MIRROR_PERMISSION");
                    return;
                }
                // A camera denial keeps "qr-read" or "qr" as the target, and other requests go to
                // "error". For example, request 10 denied leads to
                // `state("error","bluetoothEnable",null)`.
                if (requestCode == 11 && screen.equals("qr-read")) {
                    nextScreen = "qr-read";
                } else if (requestCode != 11) {
                    nextScreen = "error";
                }
                state(nextScreen, requestCode == 11 ? "cameraError" : "bluetoothEnable", null);
                return;
            }
            // On grant, each code re-enters the method that asked, which repeats its checks from
            // the top.
            if (requestCode == 10) {
                startMirror();
                return;
            }
            if (requestCode == 11) {
                showQrScanner();
                return;
            }
            if (requestCode == 12) {
                startBleScan();
            }
        }
    }

    /**
     * Builds the welcome or terms screen. The footer is moved into the scrolling content, so its
     * buttons scroll with the long legal text.
     */
    public final void showWelcome(boolean firstRun) {
        onboarding = true;
        welcomeIsFirstRun = firstRun;
        buildBaseLayout();
        addHeader("shield", "LANLENIX MIRROR", localize(firstRun ? "welcomeTitle" : "termsTitle"), localize("welcomeBody"));
        addOptionCard(contentLayout, "bluetooth", localize("welcomeLocalTitle"), localize("welcomeLocalBody"), false, null);
        addOptionCard(contentLayout, "shield", localize("welcomeControlTitle"), localize("welcomeControlBody"), false, null);
        addText(localize("legalBody"), 14, mutedTextColor);
        addOptionCard(contentLayout, "file", localize("legalRead"), null, false, new ScreenActions(this, 21));
        addOptionCard(contentLayout, "info", localize("legalLicenses"), "AGPL-3.0 · Apache-2.0", false, new ScreenActions(this, 0));
        addButton(localize("language"), false, new ScreenActions(this, 1));
        ((ViewGroup) footerLayout.getParent()).removeView(footerLayout); contentLayout.addView(footerLayout, new LinearLayout.LayoutParams(-1,-2)); footerLayout.setPadding(0,dp(8),0,0); footerLayout.setBackgroundColor(Color.TRANSPARENT);
        if (firstRun) {CheckBox accepted=new CheckBox(this); accepted.setText(localize("acceptTerms")); accepted.setTextColor(textColor); accepted.setTextSize(16); accepted.setPadding(0,dp(12),0,dp(12)); footerLayout.addView(accepted); Button continueButton=addButton(localize("continue"),true,new TaskRunner(this,accepted,3)); continueButton.setEnabled(false); accepted.setOnCheckedChangeListener(new ToggleEnableListener(continueButton,1)); continueButton.setAlpha(.45f);} else addButton(localize("close"),true,new ScreenActions(this,2)); addCopyrightFooter();
    }

    public final void startConnection(boolean requiresOriginalFlow) {
        if (connectionStarted) return;
        connectionStarted = true;
        // The launch task is wrapped for the session and posted to the session handler, not run on
        // the UI thread.
        controller.handler.post(new TaskRunner(controller, new FirmwareLaunchTask(this, requiresOriginalFlow), 9));
    }

    /**
     * Ends the firmware flow. `sessionId` is raised, any scan is told to stop, the buffer is
     * closed, and the screen returns to home.
     */
    public final void resetFirmwareSession() {sessionId++; if(scanSession!=null){scanSession.handler.post(new BleScanTask(scanSession,1));} scanSession=null; if(firmwareSession!=null)firmwareSession.close(); firmwareSession=null; localFirmware=false; screen="home"; errorCode=null; render();}

    /**
     * Logs the code, switches to "fw-error" and redraws. The code stays in `errorCode` for the
     * error screen and help dialog.
     */
    public final void showFirmwareError(String code) {
        MirrorSession.log("original-preflight-failed ".concat(code));
        screen = "fw-error";
        errorCode = code;
        render();
    }

    /**
     * Does nothing without pending firmware. Checks run in order: permissions (request 12),
     * adapter present, adapter enabled (request 21), location services on. Each request returns
     * early, and its result calls this method again.
     */
    public final void startBleScan() {
        if (firmwareSession == null) return;
        String[] permissions;
        // API 31 and above also needs the runtime scan and connect permissions alongside location.
        if (Build.VERSION.SDK_INT >= 31) {
            permissions = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
                    "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
        } else {
            permissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
        }
        boolean granted = true;
        for (String permission : permissions) {
            granted &= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            awaitingExternalResult = true;
            requestPermissions(permissions, 12);
            return;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            showFirmwareError("BLE_UNAVAILABLE");
            return;
        }
        if (!adapter.isEnabled()) {
            awaitingExternalResult = true;
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 21);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Location services must be on. API 28 and above asks `isLocationEnabled`; older versions
        // accept either the GPS or the network provider.
        if (locationManager != null && (Build.VERSION.SDK_INT >= 28 ? locationManager.isLocationEnabled()
                : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            // Any earlier scan is told to stop before the new one replaces it.
            if (scanSession != null) scanSession.handler.post(new BleScanTask(scanSession, 1));
            // The new `sessionId` goes to the scan's `StepGroup`. Progress restarts from zero.
            int id = ++sessionId;
            progressDone = 0;
            FirmwareController session = new FirmwareController(this, firmwareSession, new StepGroup(this, id));
            scanSession = session;
            session.handler.post(new BleScanTask(session, 0));
            return;
        }
        showFirmwareError("BLE_LOCATION_DISABLED");
    }

    /**
     * Needs advertise and connect permissions on API 31 and above (request 10), an enabled adapter
     * (request 20) and multiple-advertisement support. It then posts the start step to the session
     * handler.
     */
    public final void startMirror() {
        if (Build.VERSION.SDK_INT >= 31 && (checkSelfPermission("android.permission.BLUETOOTH_ADVERTISE") != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED)) {
            awaitingExternalResult = true;
            requestPermissions(new String[]{"android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT"}, 10);
            return;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            state("error", "notAvailable", null);
            return;
        }
        if (!adapter.isEnabled()) {
            awaitingExternalResult = true;
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 20);
            return;
        }
        if (!adapter.isMultipleAdvertisementSupported()) {
            state("error", "notAvailable", null);
            return;
        }
        controller.handler.post(new SessionStep(controller, 2));
    }

    /**
     * Acts only on "qr" or "qr-read". With "qr-read", `requestPurpose` gives both the title key and
     * the scan purpose.
     */
    public final void showQrScanner() {
        if (!screen.equals("qr") && !screen.equals("qr-read")) return;
        boolean plainScan = screen.equals("qr");
        String purpose = plainScan ? null : requestPurpose;
        buildBaseLayout();
        qrScreen = true;
        int generation = ++progressGeneration;
        addHeader("qr", null, localize(plainScan ? "readQr" : ScanSupport.qrTypeFor(purpose)), localize("qrScanHint"));
        FrameLayout preview = new FrameLayout(this);
        preview.setBackground(roundedBackground(cardColor));
        preview.setClipToOutline(true);
        // Preview height is screen height minus 350, clamped to 220–400 dp. For example, 800 gives
        // 450, clamped to 400, and 500 gives 150, raised to 220.
        int height = Math.max(220, Math.min(400, getResources().getConfiguration().screenHeightDp - 350));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(height));
        params.topMargin = dp(12);
        contentLayout.addView(preview, params);
        TextureView texture = new TextureView(this);
        texture.setContentDescription(localize("readQr"));
        preview.addView(texture, new FrameLayout.LayoutParams(-1, -1));
        addText(localize(plainScan ? "qrPrivate" : "qrPrivacy"), 14, mutedTextColor);
        Button focusButton = addButton(localize("qrFocus"), false, new ScreenActions(this, 4));
        // Focus and zoom start disabled. The one-element array is a mutable zoom flag shared by
        // the zoom listeners.
        focusButton.setEnabled(false);
        boolean[] zoomed = {false};
        Button zoomButton = addButton(localize("qrZoom"), false, new TaskRunner(this, zoomed, 4));
        zoomButton.setEnabled(false);
        // Replaces the click listener that `addButton` attached, using the same zoom array.
        zoomButton.setOnClickListener(new ActionClickListener(this, zoomed, zoomButton, 0));
        pairButtons(focusButton, zoomButton);
        addButton(localize("cancel"), false, new ScreenActions(this, 5));
        // The scanner host keeps the generation captured above, along with both buttons.
        qrScanner = new CameraSession(this, texture, new ScannerHost(this, generation, focusButton, zoomButton, plainScan), purpose);
    }

    /**
     * Tears down the camera and progress views, recomputes the palette from the saved theme, and
     * rebuilds the root. The root holds a top bar, a divider, a scrolling `contentLayout` and a
     * fixed `footerLayout`.
     */
    public final void buildBaseLayout() {
        progressBar=null; percentLabel=null; if(qrScanner!=null){qrScanner.close(); qrScanner=null;} qrScreen=false; progressGeneration++;
        applyThemeFromPrefs(); String theme=settings.getString("theme","dark");
        // Light when the theme is "light", or when it is "system" and night mode is not active. It
        // defaults to "dark".
        boolean l=theme.equals("light")||(theme.equals("system")&&(getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES);
        backgroundColor=Color.parseColor(l?"#F5F6F9":"#292A37"); cardColor=Color.parseColor(l?"#FFFFFF":"#363747"); textColor=Color.parseColor(l?"#303241":"#F4F4F7"); mutedTextColor=Color.parseColor(l?"#596274":"#C5C8D5"); borderColor=Color.parseColor(l?"#D0D4E0":"#55596D"); accentColor=Color.parseColor(l?"#267E77":"#64D2BF"); getWindow().setStatusBarColor(backgroundColor); getWindow().setNavigationBarColor(backgroundColor); getWindow().getDecorView().setSystemUiVisibility(l?View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR:0);
        // Right-to-left only for Arabic. The top bar below is forced left-to-right.
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(backgroundColor); root.setLayoutDirection(language.equals("ar")?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR); root.setOnApplyWindowInsetsListener(new InsetsListener(2));
        LinearLayout top=new LinearLayout(this); top.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(24),dp(12),dp(16),dp(12));
        LinearLayout titleBlock=new LinearLayout(this); titleBlock.setOrientation(LinearLayout.VERTICAL); ImageView logo=new ImageView(this);
        // On light backgrounds the grey logo pixels take the text color.
        try (java.io.InputStream in=getAssets().open("logo.png")) { Bitmap bitmap=BitmapFactory.decodeStream(in); if(Color.red(backgroundColor)>180){ bitmap=bitmap.copy(Bitmap.Config.ARGB_8888,true); int[]pixels=new int[bitmap.getWidth()*bitmap.getHeight()]; bitmap.getPixels(pixels,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight()); for(int i=0;i<pixels.length;i++){ int p=pixels[i]; if(Math.abs(Color.red(p)-Color.green(p))<30&&Math.abs(Color.green(p)-Color.blue(p))<30) pixels[i]=Color.argb(Color.alpha(p),Color.red(textColor),Color.green(textColor),Color.blue(textColor));} bitmap.setPixels(pixels,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());} logo.setImageBitmap(bitmap);} catch(Exception ignored){}
        logo.setScaleType(ImageView.ScaleType.FIT_START); logo.setContentDescription("Lanlenix"); titleBlock.addView(logo,new LinearLayout.LayoutParams(dp(112),dp(28)));
        TextView subtitle=new TextView(this); subtitle.setText("MIRROR · "+ScanSupport.getAppVersion(this)); subtitle.setTextSize(11); subtitle.setTextColor(mutedTextColor); subtitle.setPadding(0,dp(5),0,0); titleBlock.addView(subtitle); top.addView(titleBlock,new LinearLayout.LayoutParams(0,-2,1));
        // Settings is enabled only on "home" or "error" outside onboarding. When disabled it is
        // dimmed to 0.35 alpha.
        ImageButton settingsButton=new ImageButton(this); settingsButton.setImageResource(R.drawable.ic_settings); settingsButton.setColorFilter(textColor); settingsButton.setBackgroundColor(Color.TRANSPARENT); settingsButton.setContentDescription(localize("settings")); boolean canOpenSettings=(screen.equals("home")||screen.equals("error"))&&!onboarding; settingsButton.setEnabled(canOpenSettings); settingsButton.setAlpha(canOpenSettings?1f:.35f); top.addView(settingsButton,new LinearLayout.LayoutParams(dp(48),dp(48))); settingsButton.setOnClickListener(new ViewClickHandler(this,settingsButton,1));
        // The footer sits outside the `ScrollView` with weight 0, so its buttons stay visible
        // while the content, weight 1, scrolls.
        root.addView(top,new LinearLayout.LayoutParams(-1,-2)); View divider=new View(this); divider.setBackgroundColor(borderColor); root.addView(divider,new LinearLayout.LayoutParams(-1,dp(1))); ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false); contentLayout=new LinearLayout(this); contentLayout.setOrientation(LinearLayout.VERTICAL); contentLayout.setGravity(Gravity.TOP); contentLayout.setPadding(dp(24),dp(24),dp(24),dp(24)); scroll.addView(contentLayout,new FrameLayout.LayoutParams(-1,-2)); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); footerLayout=new LinearLayout(this); footerLayout.setOrientation(LinearLayout.VERTICAL); footerLayout.setPadding(dp(24),dp(8),dp(24),dp(12)); footerLayout.setBackgroundColor(cardColor); root.addView(footerLayout,new LinearLayout.LayoutParams(-1,-2)); setContentView(root); root.requestApplyInsets();
    }

    /**
     * Reads preferences directly because `onCreate` calls it before `settings` is assigned.
     */
    public final void applyThemeFromPrefs(){String theme=getSharedPreferences("mirror-settings",MODE_PRIVATE).getString("theme","dark");boolean light=theme.equals("light")||(theme.equals("system")&&(getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES);setTheme(light?R.style.MirrorLight:R.style.MirrorTheme);}

    /**
     * Configuration changes are handled in place. The current screen is redrawn so the palette
     * follows night mode and the preview height follows screen size.
     */
    @Override public void onConfigurationChanged(Configuration newConfig){super.onConfigurationChanged(newConfig); if(onboarding)showWelcome(welcomeIsFirstRun); else render();}

    /**
     * Rounds to the nearest pixel. For example, at density 2.0, `dp(12)` gives 24 px.
     */
    public final int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    public int backgroundColor, cardColor, textColor, mutedTextColor, borderColor, accentColor;

    /**
     * Always routed through `runOnUiThread`. On the UI thread it runs at once; from other threads
     * it is posted.
     */
    public final void render() { runOnUiThread(new ScreenActions(this, 13)); }

    /**
     * The chosen document comes back as request 30 and is written in `onActivityResult`.
     */
    public final void launchSaveDiagnostic() {Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain").putExtra(Intent.EXTRA_TITLE,"Lanlenix-Mirror-Diagnostic.txt");awaitingExternalResult=true;startActivityForResult(i,30);}

    /**
     * Shows NFC help on "operation-error" or for codes starting with "NFC_", otherwise connection
     * help. The positive button leads to the diagnostic option.
     */
    public final void showHelpDialog(){boolean nfc=screen.equals("operation-error")||(errorCode!=null&&errorCode.startsWith("NFC_"));new AlertDialog.Builder(this).setTitle(localize("helpTitle")).setMessage(localize(nfc?"nfcHelp":"connectionHelp")+"\n\n"+localize("diagnosticPrivacy")).setNegativeButton(localize("close"),null).setPositiveButton(localize("diagnostic"),new MainDialogClickListener(this,0)).show();}

    /**
     * Reads the whole asset in 4 KB chunks and decodes it as UTF-8. Both streams are closed by
     * try-with-resources.
     */
    public final String readAssetText(String name) throws IOException {
        try (InputStream stream = getAssets().open(name);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toString("UTF-8");
        }
    }

    /**
     * Unlike `addText`, the text argument is a locale key and is localized here, shown beside an
     * accent-colored step number.
     */
    public final void addStepRow(int n,String text){LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);r.setPadding(dp(16),dp(12),dp(16),dp(12));r.setBackground(roundedBackground(cardColor));TextView num=new TextView(this);num.setText(String.valueOf(n));num.setTextSize(22);num.setTextColor(accentColor);num.setTypeface(Typeface.DEFAULT,Typeface.BOLD);num.setGravity(Gravity.CENTER);r.addView(num,new LinearLayout.LayoutParams(dp(35),-2));TextView t=new TextView(this);t.setText(localize(text));t.setTextSize(17);t.setTextColor(textColor);t.setLineSpacing(dp(4),1);t.setPaddingRelative(dp(12),0,0,0);r.addView(t,new LinearLayout.LayoutParams(0,-2,1));LinearLayout.LayoutParams x=new LinearLayout.LayoutParams(-1,-2);x.topMargin=dp(10);contentLayout.addView(r,x);}

    /**
     * `updateProgress` runs at once, so the new views show the current percentage instead of
     * staying empty.
     */
    public final void addProgressSection() {
        percentLabel = addText("", 34, textColor);
        percentLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(accentColor));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(10));
        params.topMargin = dp(12);
        params.bottomMargin = dp(18);
        contentLayout.addView(progressBar, params);
        updateProgress();
    }

    /**
     * Licenses joins three asset files; otherwise it shows the terms text for the current
     * language. Any failure, such as a missing asset or language key, means no dialog is shown.
     */
    public final void showLegalDialog(boolean licenses){try{TextView v=new TextView(this);v.setText(licenses?readAssetText("LICENSE")+"\n\n"+readAssetText("Apache-2.0.txt")+"\n\n"+readAssetText("NOTICE"):termsStrings.getString(language));v.setTextSize(15);v.setTextColor(textColor);v.setLineSpacing(dp(5),1);v.setPadding(dp(24),dp(12),dp(24),dp(24));v.setTextIsSelectable(true);Linkify.addLinks(v,Linkify.WEB_URLS);v.setMovementMethod(LinkMovementMethod.getInstance());ScrollView s=new ScrollView(this);s.addView(v);new AlertDialog.Builder(this).setTitle(localize(licenses?"legalLicenses":"termsTitle")).setView(s).setPositiveButton(localize("close"),null).show();}catch(Exception e){}}

    /**
     * A missing language or key returns the key itself. For example, an absent "close" shows
     * "close".
     */
    public final String localize(String key) { try { return localeStrings.getJSONObject(language).getString(key); } catch(Exception e) { return key; } }

    /**
     * Appends to `contentLayout`, which must already exist from `buildBaseLayout`.
     */
    public final TextView addText(String value, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.START);
        view.setFontFeatureSettings("kern");
        view.setLineSpacing(dp(5), 1.0f);
        view.setPadding(0, dp(8), 0, dp(8));
        contentLayout.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * `eyebrow` and `subtitle` are optional. A null subtitle adds no muted text under the title.
     */
    public final void addHeader(String icon,String eyebrow,String title,String subtitle){LinearLayout h=new LinearLayout(this);h.setGravity(Gravity.TOP);h.setPadding(0,dp(2),0,dp(14));FrameLayout badge=new FrameLayout(this);badge.setBackground(roundedBackground(cardColor));IconView ii=new IconView(this,icon,accentColor);badge.addView(ii,new FrameLayout.LayoutParams(dp(28),dp(28),Gravity.CENTER));h.addView(badge,new LinearLayout.LayoutParams(dp(52),dp(52)));LinearLayout text=new LinearLayout(this);text.setOrientation(LinearLayout.VERTICAL);text.setPaddingRelative(dp(16),0,0,0);h.addView(text,new LinearLayout.LayoutParams(0,-2,1));if(eyebrow!=null){TextView e=new TextView(this);e.setText(eyebrow);e.setTextSize(11);e.setLetterSpacing(.12f);e.setTextColor(accentColor);text.addView(e);}TextView t=new TextView(this);t.setText(title);t.setTextSize(27);t.setTextColor(textColor);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setPadding(0,dp(4),0,dp(4));text.addView(t);contentLayout.addView(h,new LinearLayout.LayoutParams(-1,-2));if(subtitle!=null)addText(subtitle,16,mutedTextColor);}

    /**
     * Only cards with an action get a chevron, become focusable and clickable, and get a content
     * description joining title and subtitle.
     */
    public final void addOptionCard(LinearLayout parent,String icon,String title,String subtitle,boolean primary,Runnable onAction){LinearLayout c=new LinearLayout(this);c.setGravity(Gravity.TOP);c.setPadding(dp(16),dp(16),dp(16),dp(16));c.setBackground(roundedBackground(primary?Color.argb(34,100,210,191):cardColor));IconView ii=new IconView(this,icon,accentColor);LinearLayout.LayoutParams il=new LinearLayout.LayoutParams(dp(26),dp(26));il.topMargin=dp(2);c.addView(ii,il);LinearLayout text=new LinearLayout(this);text.setOrientation(LinearLayout.VERTICAL);text.setPaddingRelative(dp(14),0,0,0);c.addView(text,new LinearLayout.LayoutParams(0,-2,1));TextView t=new TextView(this);t.setText(title);t.setTextSize(16);t.setTextColor(textColor);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);text.addView(t);if(subtitle!=null){TextView s=new TextView(this);s.setText(subtitle);s.setTextSize(14);s.setTextColor(mutedTextColor);s.setLineSpacing(dp(4),1);s.setPadding(0,dp(6),0,0);text.addView(s);}if(onAction!=null){IconView ch=new IconView(this,"chevron",mutedTextColor);c.addView(ch,new LinearLayout.LayoutParams(dp(22),dp(22)));c.setFocusable(true);c.setClickable(true);c.setOnClickListener(new ActivityClickListener(onAction,3));c.setContentDescription(title+(subtitle==null?"":". "+subtitle));}LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=dp(12);parent.addView(c,p);}

    /**
     * Buttons always go to `footerLayout`, not the content. Primary buttons use white text on a
     * fixed fill color.
     */
    public final Button addButton(String label,boolean primary,Runnable action){Button button=new Button(this);button.setText(label);button.setAllCaps(false);button.setTextSize(17);button.setTypeface(Typeface.DEFAULT,Typeface.BOLD);button.setTextColor(primary?Color.WHITE:textColor);button.setBackground(roundedBackground(primary?Color.parseColor("#415F9C"):cardColor));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.topMargin=dp(10);button.setMinHeight(dp(54));button.setPadding(dp(16),dp(12),dp(16),dp(12));footerLayout.addView(button,params);button.setOnClickListener(new ActivityClickListener(action,2));return button;}

    /**
     * Both buttons must already be in `footerLayout`. They are replaced by a two-column row at the
     * first button's old index, each taking equal weight.
     */
    public final void pairButtons(Button first,Button second){int x=footerLayout.indexOfChild(first);footerLayout.removeView(first);footerLayout.removeView(second);LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);first.setTextSize(14);second.setTextSize(14);LinearLayout.LayoutParams p1=new LinearLayout.LayoutParams(0,-2,1);p1.setMarginEnd(dp(5));LinearLayout.LayoutParams p2=new LinearLayout.LayoutParams(0,-2,1);p2.setMarginStart(dp(5));row.addView(first,p1);row.addView(second,p2);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=dp(10);footerLayout.addView(row,x,p);}

    /**
     * Uses the current `borderColor`, so it must run after `buildBaseLayout` has set the palette.
     */
    public final GradientDrawable roundedBackground(int color) { GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(20)); d.setStroke(dp(1),borderColor); return d; }

    /**
     * Appended to the footer, so it is called after the footer buttons to stay at the bottom.
     */
    public final void addCopyrightFooter(){TextView copy=new TextView(this);copy.setText("© "+"2026"+" Example Labs");copy.setTextSize(12);copy.setTextColor(mutedTextColor);copy.setGravity(Gravity.CENTER);copy.setPadding(0,dp(10),0,0);footerLayout.addView(copy,new LinearLayout.LayoutParams(-1,-2));}

    /**
     * For example, 45 of 60 done gives 75%. The value is capped at 99 until "fw-success" forces
     * 100. A zero total divides by 1, and long arithmetic keeps `progressDone*100` from
     * overflowing.
     */
    public final void updateProgress(){int p=screen.equals("fw-success")?100:Math.min(99,(int)(progressDone*100L/Math.max(1,progressTotal)));if(progressBar!=null)progressBar.setProgress(p);if(percentLabel!=null)percentLabel.setText(p+"%");}
    
}
