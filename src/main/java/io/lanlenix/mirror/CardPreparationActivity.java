/*
 * Runs an NFC card workflow as a series of numbered screen states, each drawn from scratch in code
 * by showScreen using texts from bundled JSON assets in the saved or device language. onCreate
 * applies the theme, loads both text tables and draws the first screen, and the buttons pass
 * numbered codes to CardPrepareAction. beginScan creates an NfcTagHolder, records it as
 * activeSession, posts a 90 second timeout and starts the reader; isActiveSession lets late
 * callbacks recognise a stale capture. cancelSession, onPause and onDestroy release that capture
 * and close any held ConsentSession, and every pause resets the state to the intro screen.
 */
package io.lanlenix.mirror;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.nfc.ActivityClickListener;
import app.nfc.CancellationCheck;
import app.nfc.CardPrepareAction;
import app.nfc.ConsentSession;
import app.nfc.DebugLog;
import app.nfc.InsetsListener;
import app.nfc.NfcResultTask;
import app.nfc.NfcTagHolder;
import app.nfc.ReaderHook;
import app.nfc.ReaderModeController;
import app.nfc.ScanSupport;
import app.nfc.StartupTask;
import app.nfc.TagDiscoveryCallback;
import app.nfc.ToggleEnableListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/// @brief Hosts NFC card review and consent-gated card preparation.
public final class CardPreparationActivity extends Activity
{

  /// @brief Return the localized card-preparation title from the bundled assets.
  public static String title(Activity activity)
  {
    // Works without an instance's loaded fields by reading the same settings file and message
    // asset as onCreate. It uses the saved language, else the device language, and falls back to
    // the "en" block when that language has no entry. Any failure, including a missing "en" block
    // or "title" key, is rethrown as IllegalStateException.
    try
    {
      SharedPreferences preferences = activity.getSharedPreferences("mirror-settings",
                                                                    Activity.MODE_PRIVATE);
      String language = preferences.getString("language",
                                              Locale.getDefault().getLanguage());

      JSONObject messages = readJsonAsset(activity, "card-preparation-messages.json");

      JSONObject texts = messages.has(language) ? messages
                                                   .getJSONObject(language)
                                                   : messages.getJSONObject("en");

      return texts.getString("title");
    }
    catch (Exception ignore)
    {
      throw new IllegalStateException("Offline card review text unavailable");
    }
  }

  /// @brief The NFC scan session in progress, if any.
  public volatile NfcTagHolder activeSession;

  /// Track the foreground lifetime separately from Android object states.
  public volatile boolean destroyed, resumed;

  /**
   * Runs submitted tasks one at a time in order; onDestroy calls shutdownNow, after which new
   * submissions are rejected.
   */
  public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
  /**
   * Bound to the main looper, so the scan timeout posted by beginScan runs on the UI thread and
   * cancelSession can remove it.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Created during field initialization. onResume and onPause switch its foreground flag,
   * beginScan starts it, and cancelSession calls resumeReader on it after every cancel.
   */
  public final ReaderModeController tagReader =
  new ReaderModeController(new CancellationCheck(this, 5),
                             new ReaderHook(0));

  /**
   * Per-language sections chosen in onCreate. messages supplies the title, status and button
   * texts, while locales supplies only the cancel label. Both are null until onCreate loads them.
   */
  public JSONObject locales, messages;
  public LinearLayout actionLayout, contentLayout;
  public CheckBox consentBox;
  /**
   * Closed and cleared by beginScan and onPause and closed by onDestroy, so a held session does
   * not outlive a new scan or leaving the foreground.
   */
  public ConsentSession pendingConsent;
  public String language;
  /**
   * Replaced in onCreate by whatever registerBackCallback returns; onDestroy runs it once.
   */
  public Runnable cleanupTask = new StartupTask(0);
  /**
   * When empty, showScreen adds no error line; beginScan and onPause reset it to empty.
   */
  public String errorCode = "";
  /**
   * These colors are rewritten by applyTheme on every showScreen, so they always match the current
   * theme setting.
   */
  public int backgroundColor;
  public int cardColor;
  public int textColor;
  public int mutedTextColor;
  public int strokeColor;
  public int accentColor;
  /**
   * Selects what showScreen draws. States 2, 3, 5 and 6 keep the display on and label the last
   * button cancel; 4 adds the consent checkbox; 7 colors the status with the accent. States 1, 4,
   * 7, 8 and 9 add an extra button. The value starts at 1 and returns to 1 on every pause.
   */
  public int screenState = 1;
  /**
   * Message key for the status text; showScreen shows the key itself when messages lacks it.
   */
  public String screenKey = "intro";

  public static JSONObject readJsonAsset(Activity activity, String assetName)
                                throws IOException, JSONException
  {
    // Reads the whole asset in 4 KB chunks, decodes it as UTF-8 and parses it as a single JSON
    // object. Both streams are closed by try-with-resources even when parsing throws, and I/O or
    // JSON errors reach the caller.
    try (InputStream input = activity.getAssets().open(assetName))
    {
      try (ByteArrayOutputStream output = new ByteArrayOutputStream())
      {
        byte[] data = new byte[4096];
        for (int read; (read = input.read(data)) != -1; )
          output.write(data, 0, read);

        return new JSONObject(output.toString("UTF-8"));
      }
    }
  }

  /// @brief Add a button with a minimum touch target to the action bar.
  public final Button addButton(String label, boolean primary, Runnable listener)
  {
    final Button button = new Button(this);
    button.setText(label);
    button.setTextSize(17);
    button.setAllCaps(false);
    // Primary buttons get white text on a fixed blue fill; others use the theme's text and card
    // colors, so applyTheme must have run first.
    button.setTextColor(primary ? 0xFFFFFFFF : this.textColor);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setBackgroundTintList(null);
    int fillColor = primary ? 0xFF415F9C : this.cardColor;
    GradientDrawable background = new GradientDrawable();
    background.setColor(fillColor);
    background.setCornerRadius(dp(18));
    background.setStroke(dp(1), this.strokeColor);
    button.setBackground(background);
    button.setMinHeight(dp(54));
    button.setPadding(dp(16), dp(12), dp(16), dp(12));
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                                                                     LinearLayout.LayoutParams.MATCH_PARENT,
                                                                     LinearLayout.LayoutParams.WRAP_CONTENT);
    layout.topMargin = dp(10);
    // Appends to the current actionLayout, so this only works after showScreen has created it;
    // buttons appear in the order they are added.
    actionLayout.addView(button, layout);
    button.setOnClickListener(new ActivityClickListener(listener, 0));
    return button;
  }

  /// @brief Reject callbacks from a closed or replaced NFC session.
  public final boolean isActiveSession(NfcTagHolder capture)
  {
    // All four conditions must hold. A capture released by cancelSession, replaced by a newer
    // beginScan, or checked after pause or destroy is refused even if its callback arrives late.
    return resumed && !destroyed && !capture.released && activeSession == capture;
  }

  /// @brief Convert density-independent layout sizes into screen pixels.
  public final int dp(float value)
  {
    // Rounds to the nearest pixel; for example, at density 2.75, dp(18) is 49.5, which rounds to
    // 50.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /// @brief Create a text view with the given size and color.
  public final TextView createText(String text, int sizeSp, int color)
  {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    // Adds dp(5) pixels of extra line spacing with the multiplier left at 1.
    view.setLineSpacing(dp(5), 1f);
    return view;
  }

  /// @brief Render one preparation state with generated UI and no remote resources.
  public final void showScreen()
  {
    // Stops once the activity is finishing or destroyed, so late callbacks do not rebuild the view
    // of a closed screen.
    if (isFinishing() || destroyed)
      return;

    // Runs on every render, so a saved theme change shows the next time any screen is drawn.
    applyTheme();
    // Clears any checkbox left from an earlier state 4 screen; only the state 4 branch below
    // creates a new one.
    consentBox = null;

    // Keep the display on while a scan is in progress.
    boolean keepScreenOn =
    screenState == 2 ||
    screenState == 3 ||
    screenState == 5 ||
    screenState == 6;

    Window window = getWindow();

    if (keepScreenOn)
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(backgroundColor);
    // Only the "ar" language switches the layout to right-to-left.
    root.setLayoutDirection("ar".equals(language) ? View.LAYOUT_DIRECTION_RTL
                                                  : View.LAYOUT_DIRECTION_LTR);
    root.setOnApplyWindowInsetsListener(new InsetsListener(0));

    TextView header = createText("EXAMPLE VAULT · " + ScanSupport.getAppVersion(this), 13,
                                 mutedTextColor);
    header.setPadding(dp(24), dp(18), dp(24), dp(12));
    root.addView(header);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    contentLayout = new LinearLayout(this);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    contentLayout.setPadding(dp(24), dp(18), dp(24), dp(24));
    scroll.addView(contentLayout);
    root.addView(scroll,
                 new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    TextView title = createText(messages.optString("title", "title"), 27, this.textColor);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    contentLayout.addView(title);

    LinearLayout statusLayout = new LinearLayout(this);
    statusLayout.setOrientation(LinearLayout.VERTICAL);
    statusLayout.setPadding(dp(18), dp(18), dp(18), dp(18));
    GradientDrawable surface = new GradientDrawable();
    surface.setColor(cardColor);
    surface.setCornerRadius(dp(18));
    surface.setStroke(dp(1), strokeColor);
    statusLayout.setBackground(surface);
    LinearLayout.LayoutParams surfaceLayout = new LinearLayout.LayoutParams(
                                                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                                                            LinearLayout.LayoutParams.WRAP_CONTENT);
    surfaceLayout.topMargin = dp(24);
    contentLayout.addView(statusLayout, surfaceLayout);

    TextView status = createText(messages.optString(screenKey, screenKey), 18,
                                 screenState == 7 ? accentColor
                                                  : textColor);
    // A polite live region lets screen readers announce each new status without interrupting.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    statusLayout.addView(status);

    if (!errorCode.isEmpty())
    {
      TextView error = createText(errorCode, 13, mutedTextColor);
      error.setPadding(0, dp(14), 0, 0);
      statusLayout.addView(error);
    }

    // Present irreversible actions only after the user consciously directs this input

    if (screenState == 4)
    {
      TextView warning = createText(messages.optString("irreversible", "irreversible"), 15,
                                    mutedTextColor);
      warning.setPadding(0, dp(18), 0, dp(12));
      contentLayout.addView(warning);
      consentBox = new CheckBox(this);
      consentBox.setText(messages.optString("consent", "consent"));
      consentBox.setTextSize(16);
      consentBox.setTextColor(textColor);
      consentBox.setPadding(dp(4), dp(12), dp(4), dp(12));
      contentLayout.addView(consentBox,
                          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    actionLayout = new LinearLayout(this);
    actionLayout.setOrientation(LinearLayout.VERTICAL);
    actionLayout.setPadding(dp(24), dp(8), dp(24), dp(16));
    actionLayout.setBackgroundColor(this.cardColor);
    root.addView(actionLayout,
                 new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                               LinearLayout.LayoutParams.WRAP_CONTENT));

    // Buttons are added in a fixed order: the state-specific button first, then the cancel or back
    // button last.
    if (screenState == 1)
      addButton(messages.optString("check", "check"), true,
                new CardPrepareAction(this, 0));

    else if (screenState == 4)
    {
      Button clearButton = addButton(messages.optString("clear", "clear"), true,
                                     new CardPrepareAction(this, 1));
      // Starts disabled and dimmed, and the listener on consentBox switches it. consentBox is not
      // null here because the state 4 block above always creates it.
      clearButton.setEnabled(false);
      clearButton.setAlpha(0.4f);
      consentBox.setOnCheckedChangeListener(new ToggleEnableListener(clearButton, 0));
    }

    else if (screenState == 8
          || screenState == 9
          || screenState == 7)
      addButton(messages.optString("again", "again"), false,
                new CardPrepareAction(this, 2));

    // Always added: while the display is kept on, its label comes from the locales key "cancel",
    // otherwise from the messages key "back"; both pass code 3.
    addButton(keepScreenOn ? locales.optString("cancel", "cancel")
                           : messages.optString("back", "back"),
              false, new CardPrepareAction(this, 3));

    // Replaces the whole view tree on each call; requestApplyInsets then lets the InsetsListener
    // apply padding to the new root.
    setContentView(root);
    root.requestApplyInsets();
  }

  /// @brief Start an NFC scan; without a session the card is reviewed, otherwise prepared.
  public final void beginScan(ConsentSession session)
  {
    // Cancels any earlier capture first, so at most one NfcTagHolder is active at a time.
    cancelSession();

    ConsentSession previous = pendingConsent;
    if (previous != null)
    {
      previous.close();
      pendingConsent = null;
    }

    // While paused or destroyed no scan starts; only the passed session is closed, at the end.
    if (resumed && !destroyed)
    {
      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
      // No adapter and a disabled adapter both lead to state 9 with the "nfcDisabled" text.
      if (adapter != null && adapter.isEnabled())
      {
        NfcTagHolder capture = new NfcTagHolder(session);
        // Recorded before the screen is drawn and the reader starts, so isActiveSession already
        // accepts callbacks for this capture.
        activeSession = capture;
        screenState = session == null ? 2 : 5;
        screenKey = session == null ? "scan" : "same";
        errorCode = "";
        showScreen();

        // Give up on the scan after 90 seconds.
        NfcResultTask timeout = capture.timeoutTask = new NfcResultTask(this, capture, 0);
        // The timeout task is also stored on capture.timeoutTask so that cancelSession can remove it
        // if the scan ends sooner.
        mainHandler.postDelayed(timeout, 90000L);

        try
        {
          DebugLog.log("card-prepare-scan ".concat(session == null ? "review" : "prepare"));
          tagReader.enableReader(new TagDiscoveryCallback(this, capture, 1), false);
        }
        catch (RuntimeException e)
        {
          // Releases the capture just recorded and removes its timeout before showing the failure
          // screen.
          cancelSession();
          screenState = 9;
          screenKey = "failure";
          errorCode = "NFC_UNAVAILABLE";
          showScreen();
        }
        return;
      }

      // No capture was created, so the session passed in is closed directly.
      if (session != null)
        session.close();

      screenState = 9;
      screenKey = "nfcDisabled";
      errorCode = "NFC_DISABLED";
      showScreen();
      return;
    }

    if (session != null)
      session.close();
  }

  /// @brief Cancel discovery and the caller-owned connection if it remains active.
  public final void cancelSession()
  {
    NfcTagHolder capture = activeSession;
    // Cleared before any release step, so isActiveSession rejects this capture immediately.
    activeSession = null;
    if (capture != null)
    {
      capture.released = true;
      if (capture.consent != null)
        capture.consent.close();

      if (capture.tag != null)
      {
        // Errors from closing the tag are ignored so the timeout removal and resumeReader below
        // still run.
        try
        {
          capture.tag.close();
        }
        catch (Exception ignore)
        {
        }
      }

      if (capture.timeoutTask != null)
        mainHandler.removeCallbacks(capture.timeoutTask);
    }

    // Runs even when there was no capture, so every call resets the reader.
    tagReader.resumeReader();
  }

  /// @brief Apply the saved theme preference to the window and its colors.
  public final void applyTheme()
  {
    SharedPreferences preferences = getSharedPreferences("mirror-settings",
                                                         Activity.MODE_PRIVATE);

    // Defaults to "dark"; "system" follows the configuration's night mode, and any other value
    // gives the light theme.
    String theme = preferences.getString("theme", "dark");

    boolean nightMode = theme.equals("dark") ||
                       (theme.equals("system") &&
                       (getResources().getConfiguration().uiMode &
                       Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);

    setTheme(nightMode ? R.style.MirrorTheme : R.style.MirrorLight);
    this.backgroundColor = Color.parseColor(nightMode ? "#292A37" : "#F5F6F9");
    this.cardColor = Color.parseColor(nightMode ? "#363747" : "#FFFFFF");
    this.textColor = Color.parseColor(nightMode ? "#F4F4F7" : "#303241");
    this.mutedTextColor = Color.parseColor(nightMode ? "#C5C8D5" : "#596274");
    this.strokeColor = Color.parseColor(nightMode ? "#55596D" : "#D0D4E0");
    this.accentColor = Color.parseColor(nightMode ? "#64D2BF" : "#267E77");

    getWindow().setStatusBarColor(backgroundColor);
    getWindow().setNavigationBarColor(cardColor);
    // In dark mode 0 clears the light status-bar and navigation-bar flags; in light mode both are
    // set so system icons stay visible on light bars.
    getWindow().getDecorView().setSystemUiVisibility(
                                                     nightMode ? 0
                                                               : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                                               | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
  }

  @Override
  public void onBackPressed()
  {
    // Closes the activity directly instead of stepping back through screen states.
    finish();
  }

  @Override
  public void onCreate(Bundle state)
  {
    // Runs before super.onCreate so the chosen theme is in place when the window is set up.
    applyTheme();

    super.onCreate(state);
    // FLAG_SECURE blocks screenshots and hides this window's content in the recent apps view.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    cleanupTask = ScanSupport.registerBackCallback(this,
                                                   new CardPrepareAction(this, 4));
    SharedPreferences preferences = getSharedPreferences("mirror-settings",
                                                         Activity.MODE_PRIVATE);
    language = preferences.getString("language",
                                     Locale.getDefault().getLanguage());
    try
    {
      JSONObject localizedMessages =
      readJsonAsset(this, "card-preparation-messages.json");

      JSONObject localizedLocales = readJsonAsset(this, "mirror-locales.json");

      // Falls back to the "en" block when the chosen language has no entry, as title does.
      messages = localizedMessages.has(language) ? localizedMessages.getJSONObject(language)
                                                                    : localizedMessages.getJSONObject("en");

      locales = localizedLocales.has(language) ? localizedLocales.getJSONObject(language)
                                                                   : localizedLocales.getJSONObject("en");
    }
    catch (Exception ignore)
    {
      // Any failure to load either asset stops creation with an IllegalStateException instead of
      // drawing screens without text.
      throw new IllegalStateException("Offline card review text unavailable");
    }

    showScreen();
  }

  @Override
  public void onDestroy()
  {
    // Set first so isActiveSession refuses callbacks while teardown runs.
    destroyed = true;
    resumed = false;
    tagReader.setForeground(false);
    cancelSession();

    if (pendingConsent != null)
      pendingConsent.close();

    cleanupTask.run();
    // shutdownNow also interrupts any task still running on the executor.
    backgroundExecutor.shutdownNow();
    super.onDestroy();
  }

  /// Return to a neutral state whenever the user leaves the entry workflow.
  @Override
  public void onPause()
  {
    // Cleared first so isActiveSession refuses callbacks while the capture is being cancelled.
    resumed = false;
    tagReader.setForeground(false);
    cancelSession();

    if (pendingConsent != null)
    {
      pendingConsent.close();
      pendingConsent = null;
    }

    // The intro state set here is what onResume draws the next time the activity comes to the
    // foreground.
    screenState = 1;
    screenKey = "intro";
    errorCode = "";
    DebugLog.log("card-prepare-background");
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Set before showScreen so that a scan started from the intro screen passes beginScan's
    // resumed check.
    resumed = true;
    tagReader.setForeground(true);
    DebugLog.log("card-prepare-foreground");
    showScreen();
  }
}
