/*
 * Ties one QR scanner screen of MainActivity to its CameraSession: the activity, the screen
 * generation captured by showQrScanner, whether it is the plain pairing scan (plainScan) and
 * the focus and zoom buttons that the session enables once configured.
 */
package app.nfc;

import android.widget.Button;

import io.lanlenix.mirror.MainActivity;

public final class ScannerHost {
    public final MainActivity activity;
    public final int generation;
    public final Button focusButton;
    public final Button zoomButton;
    public final boolean plainScan;

    public ScannerHost(MainActivity activity, int generation, Button focusButton, Button zoomButton, boolean plainScan) {
        this.activity = activity;
        this.generation = generation;
        this.focusButton = focusButton;
        this.zoomButton = zoomButton;
        this.plainScan = plainScan;
    }
}
