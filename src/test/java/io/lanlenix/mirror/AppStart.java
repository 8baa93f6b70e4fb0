/*
 * The start command: opens one activity under Robolectric as a new user would, prints the texts its
 * screen shows and saves a picture of it. Not part of the test suite; run it by name:
 *   mvn -q test -Dtest=AppStart -Dstart=MainActivity   (or CardPreparationActivity, DeviceFirmwareActivity, PolicyCompareActivity)
 */
package io.lanlenix.mirror;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The start property names a class in io.lanlenix.mirror; a name not found there throws
        // ClassNotFoundException, and a class that is no Activity fails asSubclass.
        String name = System.getProperty("start", "MainActivity");
        Class<? extends Activity> type = Class.forName("io.lanlenix.mirror." + name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume as a launch would; idling
        // the main looper then runs what startup posted, so the printed screen is the settled one.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        print(root);
        // The decor view has no real window size here, so it is measured and laid out at exactly
        // 1080 by 2160, the size of the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2160);
        Bitmap picture = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative, so the picture lands under target in the directory the test runs
        // from.
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first; an invisible view returns before its children, so a hidden group
     * hides everything in it. Compound buttons print even without text so their checked state
     * shows.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof CompoundButton)) {
            TextView text = (TextView) view;
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(state + text.getText() + (view.isEnabled() ? "" : "  (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
