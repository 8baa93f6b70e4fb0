/*
 * Ties one QR scanner screen of MainActivity to its CameraSession: the activity, the screen
 * generation captured by showQrScanner (target), whether it is the plain pairing scan (token) and
 * the focus and zoom buttons that the session enables once configured.
 */
package app.nfc;

import android.widget.Button;

import io.lanlenix.mirror.MainActivity;

public final class ScannerHost {
    public final MainActivity activity;
    public final int target;
    public final Button focusButton;
    public final Button zoomButton;
    public final boolean token;

    public ScannerHost(MainActivity activity, int target, Button focusButton, Button zoomButton, boolean token) {
        this.activity = activity;
        this.target = target;
        this.focusButton = focusButton;
        this.zoomButton = zoomButton;
        this.token = token;
    }
}
