/*
 * Carries a deferred action for one of several owners, chosen by the kind code, and runs it only
 * if its token still matches the owner's current generation or session value. Each case casts
 * target to the type that kind expects, so the caller must pair kind and target; a mismatch throws
 * ClassCastException. Kind 0 fails a loading firmware screen, kind 1 posts a scan task while the
 * main screen is not resumed, kind 2 posts a session event while no device is connected, kind 3
 * stamps user activity, kind 4 maps a scan error code, and any other kind reports a camera error.
 */
package app.nfc;

import android.bluetooth.le.ScanCallback;
import android.os.SystemClock;

import app.policy.PolicyHolder;
import io.lanlenix.mirror.DeviceFirmwareActivity;
import io.lanlenix.mirror.MainActivity;
import io.lanlenix.mirror.PolicyCompareActivity;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * For kinds 0, 1, 2, 3 and the default case this is compared with a counter on the target; for
     * kind 4 it carries the scan error code itself.
     */
    public final int token;

    public DispatchTask(Object target, int token, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                DeviceFirmwareActivity deviceFirmwareActivity = (DeviceFirmwareActivity) this.target;
                // Both the generation match and the loading screen are required, so a task that
                // fires after the load finished or restarted leaves the screen alone.
                if (this.token == deviceFirmwareActivity.generation && deviceFirmwareActivity.screen.equals("loading")) {
                    deviceFirmwareActivity.cancelPending();
                    deviceFirmwareActivity.failWith("LOCAL_FIRMWARE_READ");
                    return;
                }
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) this.target;
                // Acts only while the activity is not resumed and the session it was posted for is
                // still current; the scan controller may already be null, in which case nothing is
                // posted.
                if (!mainActivity.resumed) {
                    int sessionId = mainActivity.sessionId;
                    if (this.token == sessionId) {
                        FirmwareController firmwareController = mainActivity.scanSession;
                        if (firmwareController != null) {
                            firmwareController.handler.post(new BleScanTask(firmwareController, 1));
                        }
                    }
                }
                return;
            case 2:
                BleMirrorServer bleMirrorServer = ((AdvertiseStartCallback) this.target).owner;
                // Requires the server to be running, on the same generation, and still without a
                // connected device; once a device connects, the event is skipped.
                if (bleMirrorServer.running && this.token == bleMirrorServer.generation && bleMirrorServer.device == null) {
                    SigningRequest signingRequest = bleMirrorServer.bridge;
                    ((MirrorSession) signingRequest.connection).handler.post(new SessionEventTask(signingRequest, signingRequest.step, signingRequest.value, 0));
                    return;
                }
                return;
            case 3:
                MirrorSession mirrorSession = (MirrorSession) ((SigningRequest) this.target).connection;
                if (mirrorSession.isCurrentSession(this.token)) {
                    // The time comes from elapsedRealtime, so wall-clock changes do not affect it.
                    mirrorSession.lastUserTime = SystemClock.elapsedRealtime();
                    return;
                }
                return;
            case 4:
                FirmwareController scanController = ((BleScanCallback) this.target).owner;
                // A stopped scan or an already recorded failure takes precedence, so only the
                // first failure while scanning is reported.
                if (scanController.active && scanController.device == null) {
                    int errorCode = this.token;
                    scanController.log("original-scan-error " + errorCode);
                    // Example: token 6 gives BLE_SCAN_THROTTLED, 1 gives BLE_SCAN_BUSY, and any
                    // other code such as 2 gives BLE_SCAN_FAILED.
                    scanController.fail(errorCode == ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY ? "BLE_SCAN_THROTTLED" : errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED ? "BLE_SCAN_BUSY" : "BLE_SCAN_FAILED");
                    return;
                }
                return;
            default:
                PolicyCompareActivity policyCompareActivity = ((PolicyHolder) this.target).activity;
                // Acts only for the current scan generation and a resumed screen; the scanner is
                // stopped first, then the localized cameraError text is stored and the UI
                // refreshed.
                if (this.token == policyCompareActivity.scanGeneration && policyCompareActivity.resumed) {
                    policyCompareActivity.stopScanner();
                    policyCompareActivity.errorMessage = PolicyCompareActivity.text(policyCompareActivity, "cameraError");
                    policyCompareActivity.refreshUi();
                    return;
                }
                return;
        }
    }
}
