/*
 * Marks a TextView as an accessibility heading for screen readers.
 */
package app.nfc;

import android.widget.TextView;

public abstract class HeadingHelper {
    public static void setHeading(TextView heading) {
        heading.setAccessibilityHeading(true);
    }
}
