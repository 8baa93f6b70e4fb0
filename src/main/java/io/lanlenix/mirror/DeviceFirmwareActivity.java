/*
 * Hosts a firmware wizard that walks the user from picking a device model, through choosing a
 * local firmware file, to either sending it over USB storage or handing it back to the caller for
 * a Bluetooth transfer. The screen field names the current step, and render() rebuilds the whole
 * view tree from that field, model, errorCode and statusKey each time one of them changes.
 * Background work (the file read thread and the USB loader) is tied to a generation token, so
 * bumping generation leaves older tokens unequal to the current value. The system pickers report
 * back through onActivityResult by request code, and pickerOpen stops a second picker from being
 * launched meanwhile.
 */
package io.lanlenix.mirror;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.nfc.StartupTask;
import app.nfc.InsetsListener;
import app.nfc.DebugLog;
import app.nfc.HeadingHelper;
import app.nfc.ScanSupport;
import app.nfc.FirmwareAction;
import app.nfc.DialogClickListener;
import app.nfc.FirmwareReadTask;
import app.nfc.DispatchTask;
import app.nfc.ProgressReporter;
import app.nfc.ActivityDelayedTask;
import app.nfc.ViewClickHandler;
import app.nfc.ButtonAccessibilityDelegate;
import app.nfc.FirmwareBuffer;
import app.nfc.TransferMode;
import app.nfc.FirmwareUploader;
import app.nfc.TaskRunner;
import app.nfc.TransferProgress;
import app.nfc.DeadlineThreadFactory;
import app.nfc.FirmwareCheckTask;
import app.nfc.FirmwareLoader;
import app.nfc.ActivityClickListener;

public final class DeviceFirmwareActivity extends Activity {
    public static final int ZERO = 0;
    /**
     * Request codes that onActivityResult uses to tell apart the firmware file picker, the USB
     * folder picker and the diagnostic save dialog.
     */
    public static final int FIRMWARE_FILE = 40;
    public static final int BIT_FOLDER = 41;
    private static final int DIAGNOSTIC_SAVE = 42;

    /**
     * Replaced in onCreate by the callback registered for back handling, and run once in
     * onDestroy.
     */
    public Runnable cleanupCallback = new StartupTask(1);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JSONObject strings;
    public String language;
    public String screen = "models";
    public TransferMode model;
    public String statusKey;
    public String errorCode;
    public LinearLayout contentLayout;
    public FirmwareBuffer firmwareFile;
    public String fileSummary = "";
    public FirmwareLoader usbSession;
    public Thread localReadThread;
    public CancellationSignal cancelSignal;
    public ProgressBar progressBar;
    public TextView percentView;
    public int progressValue;
    public int progressMax;
    public int backgroundColor;
    public int cardColor;
    public int textColor;
    public int mutedColor;
    public int strokeColor;
    public int accentColor;
    /**
     * Volatile so a write on the main thread is visible to threads that hold an older token; it is
     * bumped each time a read or transfer starts, and on cancel or destroy.
     */
    public volatile int generation;
    public boolean resumed;
    public boolean pickerOpen;
    public boolean finishRequested;
    /**
     * Counts lifecycle transitions; onStop captures its value for a delayed task, and any later
     * onResume or onStop changes it, so the captured value then no longer matches.
     */
    public long lifecycleTick;

    /**
     * Opens a create-document dialog for a plain-text diagnostic file; the result arrives under
     * DIAGNOSTIC_SAVE, where the log is written out.
     */
    public static void exportDiagnostic(DeviceFirmwareActivity activity) {
        // A picker is already showing, so a second launch is ignored until onActivityResult clears
        // the flag.
        if (activity.pickerOpen) return;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain").putExtra(Intent.EXTRA_TITLE, "Lanlenix-Mirror-Diagnostic.txt");
        // The flag is set before launching and reset if no activity can handle the intent or
        // launching is refused, so a failure never leaves the wizard locked.
        try { activity.pickerOpen = true; activity.startActivityForResult(intent, DIAGNOSTIC_SAVE); }
        catch (ActivityNotFoundException | SecurityException ignored) { activity.pickerOpen = false; activity.showDiagnosticError(); }
    }

    @Override
    public void onCreate(Bundle saved) {
        // The theme must be applied before super.onCreate so that the window uses it from the
        // start.
        setTheme(isLightTheme() ? R.style.MirrorLight : R.style.MirrorTheme);
        super.onCreate(saved);
        cleanupCallback = ScanSupport.registerBackCallback(this, new FirmwareAction(this, 3));
        // Marks the window secure, which keeps its contents out of screenshots and recent-app
        // thumbnails.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        SharedPreferences preferences = getSharedPreferences("mirror-settings", MODE_PRIVATE);
        // The saved language wins over the device locale; it is checked against the loaded table
        // below.
        language = preferences.getString("language", Locale.getDefault().getLanguage());
        // Loads all UI strings from a bundled JSON asset, keyed first by language and then by
        // string key, by copying the stream in 4096-byte chunks and decoding as UTF-8.
        try (InputStream input = getAssets().open("mirror-locales.json")) {
            try (ByteArrayOutputStream text = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) != -1;) text.write(buffer, 0, count);
                strings = new JSONObject(text.toString("UTF-8"));
            }
        } catch (Exception ignored) {
            // Without the string table nothing can be rendered, so any read or parse failure
            // aborts creation.
            throw new IllegalStateException("Offline resources unavailable");
        }
        // An unknown language code, e.g. one with no entry in the JSON, falls back to English.
        if (!strings.has(language)) language = "en";
        // A fresh launch can preselect the Original model through an intent extra and skip
        // straight to the file step.
        if (saved == null && "original".equals(getIntent().getStringExtra("model"))) {
            model = TransferMode.ORIGINAL;
            screen = "source";
        }
        if (saved != null) {
            // A missing or unrecognised saved name makes valueOf throw, which leaves model null
            // and the wizard on the model list.
            try { model = TransferMode.valueOf(saved.getString("model", "")); }
            catch (Exception ignored) { model = null; }
            if (model != null) {
                screen = "source";
                // On restore the wizard always returns to the file step; if a job was running when
                // state was saved, the user is told it was interrupted.
                statusKey = saved.getBoolean("active", false) ? "deviceInterrupted" : "deviceReturn";
            }
        }
        DebugLog.log("local-wizard-open");
        if (saved != null && model == TransferMode.BIT) DebugLog.log("bit-wizard-restored active=" + (saved.getBoolean("active", false) ? 1 : 0));
        render();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Every picker result, including a cancel, releases the picker guard.
        pickerOpen = false;
        if (requestCode == DIAGNOSTIC_SAVE) {
            if (resultCode == RESULT_OK && result != null && result.getData() != null) {
                Uri target = result.getData();
                // Mode "wt" truncates an existing document so that no older content remains after
                // the shorter text.
                try (OutputStream out = getContentResolver().openOutputStream(target, "wt")) {
                    if (out == null) throw new IOException();
                    String version = ScanSupport.getAppVersion(this);
                    long versionCode = 0L;
                    // If the package lookup fails the header shows version code 0 rather than
                    // aborting the export.
                    try { versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception ignored) {}
                    int sdk = Build.VERSION.SDK_INT;
                    String log;
                    // The log list is copied under the DebugLog class lock so that lines added
                    // meanwhile by other threads do not corrupt the join.
                    synchronized (DebugLog.class) { log = String.join("\n", DebugLog.entries); }
                    out.write(("Lanlenix Mirror " + version + " (" + versionCode + ")\nAndroid " + sdk
                            + "\nNo PINs, QR secrets, keys, card IDs, NDEF, messages or device addresses are logged.\n"
                            + log).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception e) {
                    showDiagnosticError();
                    return;
                }
                // The toast appears only after a full write; a cancelled dialog does nothing.
                Toast.makeText(this, localize("deviceDiagnosticSaved"), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == FIRMWARE_FILE) {
            if (resultCode == RESULT_OK && result != null && model != null) {
                Uri file = result.getData();
                // Only content URIs are accepted; a null or other-scheme result falls through to
                // the read failure below.
                if (file != null && "content".equals(file.getScheme())) {
                    DebugLog.log("local-file-read-start " + model.name());
                    // Any firmware still held is released before a new read starts, so at most one
                    // buffer is kept.
                    releaseFirmware();
                    screen = "loading";
                    errorCode = null;
                    render();
                    // The new token is handed both to the reader and to the delayed task posted 60
                    // seconds later; a cancel or a newer read bumps generation so this token no
                    // longer matches.
                    int token = generation + 1;
                    generation = token;
                    // Copies of model and the cancel signal are captured so the reader keeps its
                    // own values even if the fields change later.
                    TransferMode selected = model;
                    CancellationSignal signal = cancelSignal = new CancellationSignal();
                    (localReadThread = new Thread(new FirmwareReadTask(this, file, signal, selected, token), "LanlenixMirror-Local-Firmware")).start();
                    mainHandler.postDelayed(new DispatchTask(this, token, 0), 60000L);
                    return;
                }
                failWith("LOCAL_FIRMWARE_READ");
            }
        } else if (requestCode == BIT_FOLDER) {
            // Any result that fails these checks, including one that arrives after the file was
            // released, is logged as cancelled in the else branch below.
            if (resultCode == RESULT_OK && result != null && result.getData() != null && firmwareFile != null) {
                DebugLog.log("bit-folder-result accepted read=" + ((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? 1 : 0) + " write="
                        + ((result.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0 ? 1 : 0));
                Uri folder = result.getData();
                // A folder result starts a transfer only when nothing is running and a BIT
                // firmware file is loaded; otherwise it is dropped silently.
                if (!hasActiveJob() && firmwareFile != null && model == TransferMode.BIT) {
                    int token = ++generation;
                    progressValue = 0;
                    // The progress maximum is the firmware size in bytes, so updateProgress
                    // reports the share of bytes sent.
                    int total = progressMax = firmwareFile.size();
                    screen = "waiting";
                    TransferProgress progress = new TransferProgress(total);
                    usbSession = new FirmwareLoader(this, folder, firmwareFile, new ProgressReporter(this, progress, token));
                    // Rendering before the thread starts shows the waiting screen; setting
                    // usbSession first makes hasActiveJob true, which keeps the screen on.
                    render();
                    FirmwareLoader session = usbSession;
                    // The started flag ensures a given session is launched at most once.
                    if (session.started.compareAndSet(false, true)) {
                        // Only one USB firmware transfer may run at a time.
                        if (!FirmwareLoader.RUNNING.compareAndSet(false, true)) {
                            // When another transfer already holds the process-wide flag, this
                            // session's payload is zeroed and the busy error is reported through
                            // its own callback.
                            Arrays.fill(session.data, (byte) 0);
                            session.callback.updateProgress("error", 0, 0, "BIT_BUSY");
                            return;
                        }
                        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(new DeadlineThreadFactory());
                        // A single-thread scheduler fires a check on the session after 15 minutes,
                        // as a deadline for the whole transfer.
                        watchdog.schedule(new FirmwareCheckTask(session, 0), 15L, TimeUnit.MINUTES);
                        session.worker = new Thread(new TaskRunner(session, watchdog, 1), "LanlenixMirror-USB-Firmware");
                        session.worker.start();
                    }
                }
            } else {
                DebugLog.log("bit-folder-result cancelled");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only the model name and whether a job was running are kept; the firmware buffer itself
        // is not saved.
        if (model != null) out.putString("model", model.name());
        out.putBoolean("active", hasActiveJob());
    }

    @Override public void onResume() {
        super.onResume();
        resumed = true;
        lifecycleTick++;
        if (model == TransferMode.BIT) DebugLog.log("bit-wizard-foreground picker=" + (pickerOpen ? 1 : 0) + " active=" + (hasActiveJob() ? 1 : 0));
    }

    @Override public void onStop() {
        super.onStop();
        resumed = false;
        if (model == TransferMode.BIT) DebugLog.log("bit-wizard-background picker=" + (pickerOpen ? 1 : 0) + " active=" + (hasActiveJob() ? 1 : 0));
        long tick = ++lifecycleTick;
        // A running job gets a delayed task carrying the current tick; returning to the foreground
        // changes lifecycleTick, so that tick then no longer matches.
        if (hasActiveJob()) mainHandler.postDelayed(new ActivityDelayedTask(this, tick), 120000L);
    }

    @Override public void onDestroy() {
        if (model == TransferMode.BIT) DebugLog.log("bit-wizard-destroy active=" + (hasActiveJob() ? 1 : 0) + " changing=" + (isChangingConfigurations() ? 1 : 0));
        // Teardown order matters: tokens are invalidated and pending timeouts removed before the
        // USB session and the local read are cancelled and the buffer is released.
        cleanupCallback.run();
        generation++;
        mainHandler.removeCallbacksAndMessages(null);
        if (usbSession != null) usbSession.cancel();
        cancelPending();
        releaseFirmware();
        super.onDestroy();
    }

    @Override public void onBackPressed() { handleBack(); }
    /**
     * While a transfer runs, finishing is deferred: the request is remembered and a stop is asked
     * for instead.
     */
    @Override public void finish() {
        if (hasActiveJob()) {
            finishRequested = true;
            requestStop();
        } else {
            cancelPending();
            releaseFirmware();
            super.finish();
        }
    }
    /**
     * Rebuilds the UI on configuration changes such as a night-mode switch, since the theme and
     * colours are chosen inside render.
     */
    @Override public void onConfigurationChanged(Configuration config) { super.onConfigurationChanged(config); render(); }

    /**
     * Throws away and rebuilds the whole content view; the shared colour fields are recomputed
     * first because every add helper reads them.
     */
    public final void render() {
        // Skips rendering when a background callback arrives after the activity has started
        // finishing.
        if (isFinishing() || isDestroyed()) return;
        setTheme(isLightTheme() ? R.style.MirrorLight : R.style.MirrorTheme);
        boolean light = isLightTheme();
        backgroundColor = Color.parseColor(light ? "#F5F6F9" : "#292A37");
        cardColor = Color.parseColor(light ? "#FFFFFF" : "#363747");
        textColor = Color.parseColor(light ? "#303241" : "#F4F4F7");
        mutedColor = Color.parseColor(light ? "#596274" : "#C5C8D5");
        strokeColor = Color.parseColor(light ? "#D0D4E0" : "#55596D");
        accentColor = Color.parseColor(light ? "#267E77" : "#64D2BF");
        getWindow().setStatusBarColor(backgroundColor);
        getWindow().setNavigationBarColor(backgroundColor);
        getWindow().getDecorView().setSystemUiVisibility(light ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        // Keeps the screen awake during a transfer and on the guide step, and clears the flag on
        // every other screen.
        if (hasActiveJob() || screen.equals("guide")) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setBackgroundColor(backgroundColor);
        // Arabic switches the layout to right-to-left, and the back glyph is flipped to match.
        frame.setLayoutDirection(language.equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        frame.setOnApplyWindowInsetsListener(new InsetsListener(1));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(8), dp(20), dp(8));
        // Back is disabled on the stopping screen, so a cancel that is already in progress cannot
        // be requested again.
        Button back = new Button(this); back.setText(language.equals("ar") ? "›" : "‹"); back.setTextSize(30); back.setTextColor(textColor); back.setBackgroundColor(0); back.setContentDescription(localize("deviceBack")); back.setOnClickListener(new ActivityClickListener(this, 5)); back.setEnabled(!screen.equals("stopping"));
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(52)));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); TextView title = new TextView(this); title.setText("LANLENIX MIRROR"); title.setTextSize(16); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); title.setTextColor(textColor); titles.addView(title); TextView version = new TextView(this); version.setText(ScanSupport.getAppVersion(this)); version.setTextSize(11); version.setTextColor(mutedColor); titles.addView(version); header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        frame.addView(header);
        View line = new View(this); line.setBackgroundColor(strokeColor); frame.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); contentLayout = new LinearLayout(this); contentLayout.setOrientation(LinearLayout.VERTICAL); contentLayout.setPadding(dp(24), dp(22), dp(24), dp(24)); scroll.addView(contentLayout, new FrameLayout.LayoutParams(-1, -2)); frame.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Views from an earlier render are dropped so updateProgress only touches the bar that is
        // currently shown.
        progressBar = null; percentView = null;
        setContentView(frame);
        frame.requestApplyInsets();
        boolean bit = model == TransferMode.BIT;
        // The model screen returns early, so it ends without the footer line added at the end of
        // the method.
        if (screen.equals("models")) {
            addText(localize("deviceStep1"), 13, accentColor);
            addHeading("deviceChoose");
            addText(localize("deviceChooseBody"), 18, mutedColor);
            addModelCard("deviceOriginalCard", TransferMode.ORIGINAL);
            addModelCard("deviceBitCard", TransferMode.BIT);
            addText(localize("deviceDeskOption"), 14, mutedColor);
            return;
        } else {
            // Every screen after model choice starts with a label naming the model and its
            // transport, USB for BIT and Bluetooth for Original.
            addText((model == TransferMode.BIT ? "Lanlenix BIT" : "Lanlenix Original") + " · " + localize(bit ? "deviceUsb" : "deviceBluetooth"), 14, accentColor);
            if (screen.equals("source")) {
                addText(localize("deviceStep2"), 13, mutedColor);
                addHeading("deviceFileTitle");
                addText(localize(bit ? "deviceBitFileBody" : "deviceOriginalFileBody"), 18, mutedColor);
                if (statusKey != null) addText(localize(statusKey), 16, accentColor);
                addButton("deviceSelectFile", true, new FirmwareAction(this, 4));
                addButton("deviceDownload", false, new FirmwareAction(this, 9));
                addText(localize("deviceDownloadBody"), 15, mutedColor);
            } else if (screen.equals("loading")) {
                addHeading("deviceReading");
                addText(localize("deviceReadingBody"), 18, mutedColor);
                addSpinner();
                addButton("cancel", false, new FirmwareAction(this, 10));
            } else if (screen.equals("guide")) {
                addText(localize("deviceStep3"), 13, mutedColor);
                addHeading(bit ? "deviceBitGuide" : "fwPrepareTitle");
                addText(localize("deviceFileReady"), 15, accentColor);
                addText(fileSummary, 14, mutedColor).setTextDirection(View.TEXT_DIRECTION_LTR);
                if (firmwareFile != null) addText(Formatter.formatShortFileSize(this, firmwareFile.size()), 13, mutedColor);
                addStep(1, "deviceBitPower"); addStep(2, "deviceBitMode"); addStep(3, "deviceBitFolder");
                addText(localize("deviceBitKeep"), 15, mutedColor);
                addButton("deviceChooseFolder", true, new FirmwareAction(this, 0));
                addButton("deviceChangeFile", false, new FirmwareAction(this, 5));
                addButton("diagnostic", false, new FirmwareAction(this, 8));
            } else if (screen.equals("success")) {
                addHeading("fwSuccess"); addText("✓", 54, accentColor); addText(localize("fwSuccessBody"), 19, textColor);
                addButton("deviceAnother", true, new FirmwareAction(this, 1)); addButton("close", false, new FirmwareAction(this, 6));
            } else if (screen.equals("error")) {
                addHeading("fwFailed");
                // The error code is mapped to a message key in order, so specific codes are
                // checked before the general prefixes; e.g. "BLE_LOCATION_DISABLED" gets its own
                // message before the BLE_ rule, and any BIT_ code not listed earlier shows the
                // interrupted text, as CANCELLED does; a null or unmatched code shows the read
                // error.
                String message = errorCode != null && errorCode.equals("LOCAL_FIRMWARE_MODEL") ? "deviceWrongModel" : errorCode != null && errorCode.equals("LOCAL_FIRMWARE_NAME") ? "deviceWrongModel" : errorCode != null && errorCode.equals("LOCAL_FIRMWARE_SIZE") ? "deviceSizeError" : errorCode != null && (errorCode.equals("BIT_FOLDER") || errorCode.equals("BIT_PERMISSION")) ? "deviceFolderError" : errorCode != null && errorCode.equals("BIT_VOLUME_ABSENT") ? "deviceVolumeAbsent" : errorCode != null && errorCode.equals("BIT_LANLENIX_MISSING") ? "deviceLanlenixMissing" : errorCode != null && errorCode.equals("BIT_FOLDER_READONLY") ? "deviceFolderReadonly" : errorCode != null && errorCode.equals("BIT_FOLDER_AMBIGUOUS") ? "deviceFolderAmbiguous" : errorCode != null && errorCode.equals("BIT_BUSY") ? "deviceBusyError" : errorCode != null && errorCode.equals("BIT_REJECTED") ? "deviceRejected" : errorCode != null && errorCode.equals("BIT_ATOMIC") ? "deviceAtomicError" : errorCode != null && errorCode.equals("BIT_STORAGE_QUERY") ? "deviceStorageQuery" : errorCode != null && errorCode.equals("BLE_LOCATION_DISABLED") ? "fwLocation" : errorCode != null && (errorCode.startsWith("BLE_") || errorCode.equals("MIRROR_PERMISSION")) ? "fwRetryBody" : errorCode != null && (errorCode.startsWith("BIT_") || errorCode.equals("CANCELLED")) ? "deviceInterrupted" : "deviceReadError";
                addText(localize(message), 18, textColor);
                if (errorCode != null) addText(errorCode, 12, mutedColor);
                // Retry is offered only while the firmware buffer is still held; without it,
                // changing the file becomes the primary action.
                if (firmwareFile != null) addButton("fwRetry", true, new FirmwareAction(this, 2));
                if (bit) { addButton("diagnostic", false, new FirmwareAction(this, 8)); addText(localize("diagnosticPrivacy"), 14, mutedColor); }
                addButton("deviceChangeFile", firmwareFile == null, new FirmwareAction(this, 5)); addButton("close", false, new FirmwareAction(this, 6));
            } else if (screen.equals("stopping")) {
                addHeading("deviceStopping"); addText(localize("deviceStoppingBody"), 18, mutedColor); addSpinner();
            } else {
                // Screens that are not named above share this layout, with the heading chosen by
                // screen name; the sending step is the default.
                addHeading(screen.equals("waiting") ? "deviceBitWaiting" : screen.equals("searching") ? "fwSearching" : screen.equals("pairing") ? "fwPairTitle" : screen.equals("finishing") ? "fwFinishing" : bit ? "deviceBitSending" : "fwSending");
                if (screen.equals("pairing")) { addText(localize("fwPairBody"), 19, textColor); addStep(1, "fwNotification"); addSpinner(); }
                else if (screen.equals("searching")) { addText(localize("fwNear"), 18, mutedColor); addSpinner(); }
                else if (screen.equals("waiting")) { addText(localize("deviceBitWaitingBody"), 18, mutedColor); addSpinner(); }
                else {
                    percentView = addText("", 34, textColor); percentView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progressBar.setMax(100); progressBar.setProgressTintList(ColorStateList.valueOf(accentColor));
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(10)); p.topMargin=dp(8); p.bottomMargin=dp(16); contentLayout.addView(progressBar,p); updateProgress();
                    // The finishing screen keeps the progress bar and adds a spinner under it.
                    if (screen.equals("finishing")) addSpinner();
                }
                addText(localize(bit ? "deviceBitKeep" : "fwKeepClose"), 16, mutedColor);
                addButton("cancel", false, new FirmwareAction(this, 7));
                if (bit) addButton("diagnostic", false, new FirmwareAction(this, 8));
            }
        }
        addText("© 2026 Example Studio", 12, mutedColor);
    }

    /**
     * Builds a tappable card for one model; the title and subtitle are hidden from accessibility
     * and spoken together through the card's content description.
     */
    public final void addModelCard(String subtitleKey, TransferMode cardModel) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setBackground(cardBackground(cardColor)); card.setPadding(dp(22), dp(22), dp(22), dp(22)); card.setMinimumHeight(dp(120));
        TextView title=new TextView(this); title.setText(cardModel==TransferMode.ORIGINAL ? "Lanlenix Original" : "Lanlenix BIT"); title.setTextSize(23); title.setTextColor(textColor); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD); card.addView(title);
        TextView body=new TextView(this); body.setText(localize(subtitleKey)); body.setTextSize(16); body.setTextColor(accentColor); body.setPadding(ZERO,dp(10),ZERO,ZERO); body.setLineSpacing(dp(3),1); card.addView(body);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.topMargin=dp(16); contentLayout.addView(card,p);
        card.setFocusable(true); card.setClickable(true); card.setForeground(new RippleDrawable(ColorStateList.valueOf(0x22415F9C), null, cardBackground(0xFFFFFFFF))); card.setAccessibilityDelegate(new ButtonAccessibilityDelegate()); title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); body.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); card.setContentDescription(title.getText()+". "+body.getText());
        card.setOnClickListener(new ViewClickHandler(this,cardModel,0));
    }

    public final GradientDrawable cardBackground(int color) {
        GradientDrawable box=new GradientDrawable(); box.setColor(color); box.setCornerRadius(dp(20)); box.setStroke(dp(1),strokeColor); return box;
    }
    /**
     * Adds a full-width text line to the current content layout and returns it so the caller can
     * style it further.
     */
    public final TextView addText(String value,int size,int color){ TextView text=new TextView(this); text.setText(value); text.setTextSize(size); text.setTextColor(color); text.setGravity(Gravity.START); text.setLineSpacing(dp(4),1); text.setPadding(ZERO,dp(7),ZERO,dp(7)); contentLayout.addView(text,new LinearLayout.LayoutParams(-1,-2)); return text; }
    /**
     * On API 28 and above, the heading is also marked as an accessibility heading through the
     * helper.
     */
    public final void addHeading(String key){ TextView text=addText(localize(key),28,textColor); text.setTypeface(Typeface.DEFAULT,Typeface.BOLD); if(Build.VERSION.SDK_INT>=28)HeadingHelper.setHeading(text); }
    /**
     * Adds a numbered instruction row, with a fixed-width number column and text that fills the
     * rest of the row.
     */
    public final void addStep(int number,String key){ LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.TOP); row.setPadding(dp(14),dp(14),dp(14),dp(14)); row.setBackground(cardBackground(cardColor)); TextView numberText=new TextView(this); numberText.setText(String.valueOf(number)); numberText.setTextSize(22); numberText.setTypeface(Typeface.DEFAULT,Typeface.BOLD); numberText.setTextColor(accentColor); numberText.setGravity(Gravity.CENTER); row.addView(numberText,new LinearLayout.LayoutParams(dp(32),-2)); TextView text=new TextView(this); text.setText(localize(key)); text.setTextColor(textColor); text.setTextSize(17); text.setLineSpacing(dp(4),1); text.setPaddingRelative(dp(10),ZERO,ZERO,ZERO); row.addView(text,new LinearLayout.LayoutParams(0,-2,1)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.topMargin=dp(10); contentLayout.addView(row,p); }
    /**
     * Primary buttons get white text on a filled background; others use the card colour, so only
     * one action stands out per screen.
     */
    public final void addButton(String key,boolean primary,Runnable action){ Button button=new Button(this); button.setText(localize(key)); button.setAllCaps(false); button.setTextSize(17); button.setTypeface(Typeface.DEFAULT,Typeface.BOLD); button.setTextColor(primary?0xFFFFFFFF:textColor); button.setMinHeight(dp(56)); button.setPadding(dp(16),dp(14),dp(16),dp(14)); button.setBackground(cardBackground(primary?0xFF415F9C:cardColor)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.topMargin=dp(12); contentLayout.addView(button,p); button.setOnClickListener(new ActivityClickListener(action,1)); }
    public final void addSpinner(){ ProgressBar spin=new ProgressBar(this); spin.setIndeterminateTintList(ColorStateList.valueOf(accentColor)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(40),dp(40)); p.gravity=Gravity.CENTER; p.topMargin=dp(22); p.bottomMargin=dp(22); contentLayout.addView(spin,p); }
    /**
     * Maps bytes sent to a whole percent, capped at 99 so the display never claims completion;
     * e.g. 512 of 1024 gives 50. The long multiply avoids int overflow on large sizes, and max(1,
     * …) avoids dividing by zero before the size is known.
     */
    public final void updateProgress(){ int p=Math.min(99,(int)(progressValue*100L/Math.max(1,progressMax))); if(progressBar!=null)progressBar.setProgress(p); if(percentView!=null)percentView.setText(NumberFormat.getPercentInstance(Locale.forLanguageTag(language)).format(p/100d)); }

    /**
     * A job counts as active exactly while a USB session object is held.
     */
    public final boolean hasActiveJob() { return usbSession != null; }
    /**
     * If no picker can be opened, the error uses the code that matches the request: BIT_FOLDER for
     * the folder picker, otherwise a local read failure.
     */
    public final void startPicker(Intent intent,int code){ try{pickerOpen=true; startActivityForResult(intent,code);}catch(ActivityNotFoundException|SecurityException ignored){pickerOpen=false; failWith(code==BIT_FOLDER?"BIT_FOLDER":"LOCAL_FIRMWARE_READ");} }
    /**
     * The stopping screen is drawn before cancel is called, so the user sees feedback while the
     * transfer winds down.
     */
    public final void requestStop(){ if(hasActiveJob()){DebugLog.log("bit-stop-requested");screen="stopping";render();usbSession.cancel();} }
    /**
     * Only the positive button acts; choosing continue just dismisses the dialog.
     */
    public final void confirmCancel(){ new AlertDialog.Builder(this).setTitle(localize("cancel")).setMessage(localize("fwCancelBody")).setNegativeButton(localize("continue"),null).setPositiveButton(localize("cancel"),new DialogClickListener(this,0)).show(); }
    public final void showDiagnosticError(){ new AlertDialog.Builder(this).setTitle(localize("diagnostic")).setMessage(localize("deviceDiagnosticError")).setPositiveButton(localize("close"),null).show(); }
    /**
     * Refuses while a transfer runs; otherwise it drops any pending read and the loaded file, then
     * returns to the file step.
     */
    public final void resetToSource(){ if(hasActiveJob())return; cancelPending(); releaseFirmware(); errorCode=null; statusKey=null; screen="source"; render(); }
    /**
     * While a job runs, back only asks to cancel, and not at all once stopping; otherwise it steps
     * back one screen or finishes from the first and last screens.
     */
    public final void handleBack(){ if(hasActiveJob()){if(!screen.equals("stopping"))confirmCancel();return;} if(screen.equals("models")||screen.equals("success"))finish(); else if(screen.equals("source")){model=null;statusKey=null;screen="models";render();} else resetToSource(); }
    /**
     * Bumping generation invalidates the read token before the signal is cancelled and the reader
     * thread interrupted.
     */
    public final void cancelPending(){ generation++; if(cancelSignal!=null)cancelSignal.cancel(); cancelSignal=null; if(localReadThread!=null)localReadThread.interrupt(); localReadThread=null; }
    public final void releaseFirmware(){ if(firmwareFile!=null)firmwareFile.close(); firmwareFile=null; fileSummary=""; }
    /**
     * Only codes of 1 to 50 uppercase letters or underscores are written to the log, and anything
     * else is logged as LOCAL_FIRMWARE_READ; the raw code is still stored and shown on the error
     * screen.
     */
    public final void failWith(String code){DebugLog.log("local-failed "+(code!=null&&code.matches("[A-Z_]{1,50}")?code:"LOCAL_FIRMWARE_READ"));screen="error";errorCode=code;render();}

    /**
     * Passes a loaded Original firmware back to the calling activity as a ticket string in the
     * result and then finishes.
     */
    public final void handOffOriginal() {
        if (hasActiveJob() || firmwareFile == null || model != TransferMode.ORIGINAL) return;
        // A result can only be delivered to an activity that started this one for a result, so a
        // plain launch fails here.
        if (getCallingActivity() == null) { failWith("LOCAL_FIRMWARE_HANDOFF"); return; }
        String ticket;
        try { ticket = FirmwareUploader.defaultUploader.loadFirmware(firmwareFile); }
        catch (IllegalArgumentException e) { failWith("LOCAL_FIRMWARE_READ"); return; }
        // The buffer reference is cleared without close, so the later releaseFirmware in finish
        // leaves the buffer now held by the ticket untouched.
        firmwareFile = null;
        fileSummary = "";
        DebugLog.log("local-original-handoff");
        new Handler(Looper.getMainLooper()).postDelayed(new FirmwareCheckTask(ticket, 1), 30000L);
        setResult(RESULT_OK, new Intent().putExtra("io.lanlenix.mirror.local-firmware-ticket", ticket));
        finish();
    }

    /**
     * Logs only counts of USB devices and removable volumes for diagnostics, never names or
     * identifiers.
     */
    public final void inspectUsb(){
        // Counts removable, non-primary storage volumes, and among them those currently mounted.
        try{int removable=0,mounted=0; StorageManager sm=(StorageManager)getSystemService(STORAGE_SERVICE); if(sm!=null)for(StorageVolume v:sm.getStorageVolumes()){ if(v.isRemovable()&&!v.isPrimary()){removable++; if(Environment.MEDIA_MOUNTED.equals(v.getState()))mounted++;}}
        // A device counts as mass storage if its own class or any of its interfaces reports that
        // class.
        int devices=0,mass=0; UsbManager um=(UsbManager)getSystemService(USB_SERVICE); if(um!=null)for(UsbDevice d:um.getDeviceList().values()){devices++;boolean massStorage=d.getDeviceClass()==UsbConstants.USB_CLASS_MASS_STORAGE;for(int i=0;i<d.getInterfaceCount();i++)if(d.getInterface(i).getInterfaceClass()==UsbConstants.USB_CLASS_MASS_STORAGE)massStorage=true;if(massStorage)mass++;}
        DebugLog.log("bit-usb host="+(getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)?1:0)+" devices="+devices+" mass="+mass);
        DebugLog.log("bit-volumes removable="+removable+" mounted="+mounted);
        }catch(SecurityException e){DebugLog.log("bit-usb-inspection permission-denied");}catch(Exception e){DebugLog.log("bit-usb-inspection unavailable");}
    }
    /**
     * Falls back to the key itself when the language or the key is missing, so a gap shows the raw
     * key instead of crashing.
     */
    public final String localize(String key){ JSONObject values=strings.optJSONObject(language); return values==null?key:values.optString(key,key); }
    /**
     * The stored default is "dark"; "system" is light unless the current configuration reports
     * night mode.
     */
    public final boolean isLightTheme(){ String v=getSharedPreferences("mirror-settings",MODE_PRIVATE).getString("theme","dark"); return v.equals("light")||(v.equals("system")&&(getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES); }
    /**
     * Converts density-independent pixels to rounded pixels; e.g. at density 2.75, dp(12) is 33.
     */
    public final int dp(float value){ return Math.round(value*getResources().getDisplayMetrics().density); }
}
