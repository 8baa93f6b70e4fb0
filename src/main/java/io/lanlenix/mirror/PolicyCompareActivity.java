/*
 * Offline policy check: scans the QR that the device shows for one policy field and a QR of the
 * same field from elsewhere, and shows whether the two texts match. Each scan runs a
 * CameraController whose results come back through ResultDispatcher, DispatchTask and ButtonStateTask,
 * each guarded by scanGeneration and resumed. state holds the device text (value), the other
 * text (connection) and the chosen step (1 to 67, or 0 when the step is inferred from the text).
 * Buttons pass numbered codes to PolicyCompareAction. Texts come from the screen's own asset in
 * the saved language, with "en" as the fallback. No data leaves the phone.
 */
package io.lanlenix.mirror;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.nfc.ActionClickListener;
import app.nfc.ActivityClickListener;
import app.nfc.CameraController;
import app.nfc.CheckIconView;
import app.nfc.HeadingHelper;
import app.nfc.InsetsListener;
import app.nfc.PolicyCompareAction;
import app.nfc.ReleaseTouchListener;
import app.nfc.ScanSupport;
import app.nfc.SigningRequest;
import app.nfc.StartupTask;
import app.policy.PolicyHolder;

import java.util.Locale;

import org.json.JSONObject;

/// @brief Compares a policy field shown by the device with the same field from elsewhere.
public final class PolicyCompareActivity extends Activity
{

  /// @brief Return one localized text of this screen from its bundled asset.
  public static String text(Activity activity, String key)
  {
    // Works from any activity (the home card reads its title here), with the saved language and
    // the "en" block as fallback, as CardPreparationActivity.title does.
    try
    {
      SharedPreferences preferences = activity.getSharedPreferences("mirror-settings",
                                                                    Activity.MODE_PRIVATE);
      String language = preferences.getString("language",
                                              Locale.getDefault().getLanguage());
      JSONObject messages = CardPreparationActivity.readJsonAsset(activity,
                                                                  "policy-compare-messages.json");
      JSONObject texts = messages.has(language) ? messages.getJSONObject(language)
                                                : messages.getJSONObject("en");
      return texts.getString(key);
    }
    catch (Exception ignore)
    {
      throw new IllegalStateException("Policy compare text unavailable");
    }
  }

  /// value is the device's text, connection the other text, step the chosen policy field.
  public SigningRequest state;
  public String errorMessage = "";
  public CameraController scanner;
  public int scanGeneration;
  public volatile boolean resumed;
  /// True while the device's QR is being scanned, false for the other QR.
  public boolean deviceMode;
  public int backgroundColor, cardColor, textColor, mutedColor, strokeColor, accentColor;
  public LinearLayout contentLayout, actionLayout;
  public Runnable cleanupTask = new StartupTask(0);

  /// @brief Convert density-independent layout sizes into screen pixels.
  public final int dp(float value)
  {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /// @brief Create a text view with the given size and color.
  public final TextView createLabel(String text, int sizeSp, int color)
  {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    view.setLineSpacing(dp(4), 1f);
    return view;
  }

  /// @brief Add a button to the action bar.
  public final Button addButton(String label, boolean primary, Runnable listener)
  {
    Button button = new Button(this);
    button.setText(label);
    button.setTextSize(17);
    button.setAllCaps(false);
    button.setTextColor(primary ? Color.WHITE : textColor);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setBackgroundTintList(null);
    GradientDrawable background = new GradientDrawable();
    background.setColor(primary ? 0xFF415F9C : cardColor);
    background.setCornerRadius(dp(18));
    background.setStroke(dp(1), strokeColor);
    button.setBackground(background);
    button.setMinHeight(dp(54));
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                                                                     LinearLayout.LayoutParams.MATCH_PARENT,
                                                                     LinearLayout.LayoutParams.WRAP_CONTENT);
    layout.topMargin = dp(10);
    actionLayout.addView(button, layout);
    button.setOnClickListener(new ActivityClickListener(listener, 0));
    return button;
  }

  /// @brief Start a new root with a title, a scrolling content area and an action bar.
  public final void beginScreen(String title)
  {
    applyTheme();
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(backgroundColor);
    root.setOnApplyWindowInsetsListener(new InsetsListener(0));
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    contentLayout = new LinearLayout(this);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    contentLayout.setPadding(dp(24), dp(24), dp(24), dp(24));
    scroll.addView(contentLayout);
    root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    TextView heading = createLabel(title, 27, textColor);
    heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    if (Build.VERSION.SDK_INT >= 28) HeadingHelper.setHeading(heading);
    contentLayout.addView(heading);
    actionLayout = new LinearLayout(this);
    actionLayout.setOrientation(LinearLayout.VERTICAL);
    actionLayout.setPadding(dp(24), dp(8), dp(24), dp(16));
    actionLayout.setBackgroundColor(cardColor);
    root.addView(actionLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                             LinearLayout.LayoutParams.WRAP_CONTENT));
    setContentView(root);
    root.requestApplyInsets();
  }

  /// @brief Scan the device's QR (deviceMode) or the other QR with the camera.
  public final void startScanning(boolean deviceMode)
  {
    stopScanner();
    this.deviceMode = deviceMode;
    errorMessage = "";
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
    {
      // onRequestPermissionsResult comes back here once the camera is allowed.
      requestPermissions(new String[]{Manifest.permission.CAMERA}, 11);
      return;
    }
    synchronized (ScanSupport.class)
    {
      ScanSupport.scans++;
    }
    beginScreen(text(this, deviceMode ? "scanDevice" : "scanOther"));
    TextureView texture = new TextureView(this);
    texture.setContentDescription(text(this, "aim"));
    // Lifting a finger from the preview focuses again.
    texture.setOnTouchListener(new ReleaseTouchListener(this));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                     dp(320));
    params.topMargin = dp(16);
    contentLayout.addView(texture, params);
    contentLayout.addView(createLabel(text(this, "aim"), 15, mutedColor));
    // Focus and zoom stay dimmed until the camera session reports what it supports.
    Button focusButton = addButton(text(this, "qrFocus"), false, new PolicyCompareAction(this, 6));
    boolean[] zoomed = {false};
    Button zoomButton = addButton(text(this, "qrZoom"), false, null);
    zoomButton.setOnClickListener(new ActionClickListener(this, zoomed, zoomButton, 2));
    for (Button button : new Button[]{focusButton, zoomButton})
    {
      button.setEnabled(false);
      button.setAlpha(0.4f);
    }
    addButton(text(this, "cancel"), false, new PolicyCompareAction(this, 7));
    scanner = new CameraController(this, texture,
                                   new PolicyHolder(this, scanGeneration, focusButton, zoomButton));
  }

  /// @brief Close the camera; results still on their way are dropped by the new generation.
  public final void stopScanner()
  {
    scanGeneration++;
    if (scanner != null)
    {
      scanner.close();
      scanner = null;
    }
  }

  /// @brief Show the chosen step, both texts, whether they match, the error and the actions.
  public final void refreshUi()
  {
    beginScreen(text(this, "offline"));
    contentLayout.addView(createLabel(text(this, "compareHelp"), 15, mutedColor));
    int step = state.networkCode();
    String stepName = step > 0 ? step + " · " + text(this, SigningRequest.stepKey(step)) : "—";
    if (step >= 8)
      stepName += " · " + text(this, "participant") + " " + ((step - 8) / 4 + 1);
    addField(text(this, "step"), stepName);
    addField(text(this, "deviceQr"), state.value);
    addField(text(this, "otherQr"), (String) state.connection);
    boolean both = state.value != null && state.connection != null;
    if (both)
    {
      boolean equal = state.value.equals(state.connection);
      LinearLayout row = new LinearLayout(this);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(0, dp(18), 0, 0);
      row.addView(new CheckIconView(this, equal, equal ? accentColor : textColor),
                  new LinearLayout.LayoutParams(dp(44), dp(44)));
      TextView verdict = createLabel(text(this, equal ? "match" : "mismatch"), 20,
                                     equal ? accentColor : textColor);
      verdict.setPadding(dp(12), 0, dp(12), 0);
      verdict.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      row.addView(verdict);
      contentLayout.addView(row);
    }
    if (!errorMessage.isEmpty())
    {
      TextView error = createLabel(errorMessage, 15, textColor);
      error.setPadding(0, dp(14), 0, 0);
      error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      contentLayout.addView(error);
    }
    // The next scan is the device's QR until it is read, then the other QR; with both read the
    // primary button starts over.
    if (both)
      addButton(text(this, "again"), true, new PolicyCompareAction(this, 10));
    else
      addButton(text(this, state.value == null ? "scanDevice" : "scanOther"), true,
                new PolicyCompareAction(this, 1));
    addButton(text(this, "chooseStep"), false, new PolicyCompareAction(this, 2));
    if (state.value != null || state.connection != null || state.step != 0)
      addButton(text(this, "reset"), false, new PolicyCompareAction(this, 4));
    addButton(text(this, "close"), false, new PolicyCompareAction(this, 5));
  }

  /// @brief Add a muted label with its value below, or a dash when there is none.
  public final void addField(String label, String value)
  {
    TextView name = createLabel(label, 13, mutedColor);
    name.setPadding(0, dp(16), 0, 0);
    contentLayout.addView(name);
    TextView content = createLabel(value == null ? "—" : value, 17, textColor);
    content.setTextIsSelectable(true);
    contentLayout.addView(content);
  }

  /// @brief Apply the saved theme preference to the window and its colors.
  public final void applyTheme()
  {
    String theme = getSharedPreferences("mirror-settings", Activity.MODE_PRIVATE)
                   .getString("theme", "dark");
    boolean nightMode = theme.equals("dark") ||
                       (theme.equals("system") &&
                       (getResources().getConfiguration().uiMode &
                       Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    setTheme(nightMode ? R.style.MirrorTheme : R.style.MirrorLight);
    backgroundColor = Color.parseColor(nightMode ? "#292A37" : "#F5F6F9");
    cardColor = Color.parseColor(nightMode ? "#363747" : "#FFFFFF");
    textColor = Color.parseColor(nightMode ? "#F4F4F7" : "#303241");
    mutedColor = Color.parseColor(nightMode ? "#C5C8D5" : "#596274");
    strokeColor = Color.parseColor(nightMode ? "#55596D" : "#D0D4E0");
    accentColor = Color.parseColor(nightMode ? "#64D2BF" : "#267E77");
    getWindow().setStatusBarColor(backgroundColor);
    getWindow().setNavigationBarColor(cardColor);
  }

  @Override
  public void onBackPressed()
  {
    // Back from a scan returns to the comparison; back from the comparison closes the screen.
    if (scanner != null)
    {
      stopScanner();
      refreshUi();
      return;
    }
    finish();
  }

  @Override
  public void onCreate(Bundle saved)
  {
    applyTheme();
    super.onCreate(saved);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    cleanupTask = ScanSupport.registerBackCallback(this, new PolicyCompareAction(this, 3));
    state = new SigningRequest();
    refreshUi();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
  {
    if (requestCode != 11)
      return;
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
    {
      startScanning(deviceMode);
      return;
    }
    errorMessage = text(this, "cameraError");
    refreshUi();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    resumed = true;
  }

  @Override
  public void onPause()
  {
    // Results that arrive while paused are dropped, so a running scan goes back to the comparison.
    resumed = false;
    if (scanner != null)
    {
      stopScanner();
      refreshUi();
    }
    super.onPause();
  }

  @Override
  public void onDestroy()
  {
    stopScanner();
    cleanupTask.run();
    super.onDestroy();
  }
}
