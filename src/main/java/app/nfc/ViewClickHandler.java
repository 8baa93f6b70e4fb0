/*
 * Click listener whose action code selects the behaviour. Action 0 records a chosen transfer mode
 * on the firmware screen and re-renders it. Any other action builds a popup menu of six localized
 * entries and shows it anchored to an image button. The activity and target are cast according to
 * the action, so the pair must match it. Each menu row gets a MenuClickListener keyed by its
 * position, so the order of the labels array determines what each index means.
 */
package app.nfc;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import io.lanlenix.mirror.CardPreparationActivity;
import io.lanlenix.mirror.DeviceFirmwareActivity;
import io.lanlenix.mirror.MainActivity;

public final class ViewClickHandler implements View.OnClickListener {
    public final int action;
    public final Activity activity;
    public final Object target;

    public ViewClickHandler(Activity activity, Object target, int action) {
        this.action = action;
        this.activity = activity;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                DeviceFirmwareActivity deviceFirmwareActivity = (DeviceFirmwareActivity) activity;
                TransferMode transferMode = (TransferMode) target;
                deviceFirmwareActivity.model = transferMode;
                // Choosing a mode moves to the source screen and clears any status key; for BIT, a
                // USB inspection runs before render.
                deviceFirmwareActivity.screen = "source";
                deviceFirmwareActivity.statusKey = null;
                if (transferMode == TransferMode.BIT) {
                    DebugLog.log("bit-model-selected");
                    deviceFirmwareActivity.inspectUsb();
                }
                deviceFirmwareActivity.render();
                return;
            default:
                MainActivity mainActivity = (MainActivity) activity;
                // The menu is laid out right to left only when the language is ar.
                boolean rightToLeft = mainActivity.language.equals("ar");
                String firmwareLabel = mainActivity.localize("deviceFirmwareMenu");
                String languageLabel = mainActivity.localize("language");
                String themeLabel = mainActivity.localize("theme");
                String termsLabel = mainActivity.localize("terms");
                String diagnosticLabel = mainActivity.localize("diagnostic");
                String title = CardPreparationActivity.title(mainActivity);
                // The position of each label in this array is the index passed to
                // MenuClickListener, so reordering it changes what each row does.
                String[] labels = {firmwareLabel, languageLabel, themeLabel, termsLabel, diagnosticLabel, title};
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutDirection(rightToLeft ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                ScrollView scrollView = new ScrollView(mainActivity);
                scrollView.addView(linearLayout);
                // The width is 340 dp, capped at the screen width minus 32 dp; on a 360 dp wide
                // screen this gives 328 dp.
                int width = Math.min(mainActivity.dp(340.0f), mainActivity.getResources().getDisplayMetrics().widthPixels - mainActivity.dp(32.0f));
                // The height is wrap content at first and set explicitly after measuring below;
                // the true flag makes the popup focusable.
                PopupWindow popupWindow = new PopupWindow(scrollView, width, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setBackgroundDrawable(mainActivity.roundedBackground(mainActivity.cardColor));
                popupWindow.setElevation(mainActivity.dp(12.0f));
                popupWindow.setOutsideTouchable(true);
                for (int index = 0; index < 6; index++) {
                    TextView textView = new TextView(mainActivity);
                    textView.setText(labels[index]);
                    textView.setTextColor(mainActivity.textColor);
                    textView.setTextSize(17.0f);
                    textView.setMinHeight(mainActivity.dp(52.0f));
                    textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    int horizontalPadding = mainActivity.dp(20.0f);
                    int verticalPadding = mainActivity.dp(14.0f);
                    textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    textView.setFocusable(true);
                    textView.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22415F9C), null, null));
                    linearLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    textView.setOnClickListener(new MenuClickListener(mainActivity, popupWindow, index));
                }
                // Measures the list at exactly the popup width with unbounded height to find its
                // natural height.
                linearLayout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // The final height is the list height, limited to the room available below the
                // anchor minus 8 dp, but that limit never drops under 80 dp. Example at 2x
                // density: list 400 px and room 300 px give min(400, max(160, 284)) = 284.
                popupWindow.setHeight(Math.min(linearLayout.getMeasuredHeight(), Math.max(mainActivity.dp(80.0f), popupWindow.getMaxAvailableHeight((ImageButton) target) - mainActivity.dp(8.0f))));
                popupWindow.showAsDropDown((ImageButton) target, 0, 0, Gravity.END);
                return;
        }
    }
}
