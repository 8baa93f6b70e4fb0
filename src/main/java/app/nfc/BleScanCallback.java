/*
 * Receives scanner callbacks and re-posts each one to the controller's handler, so scan events are
 * handled only on that thread. A batch is split into one ScanResultTask per result, and a scan
 * failure becomes DispatchTask kind 4 carrying the error code.
 */
package app.nfc;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

public final class BleScanCallback extends ScanCallback {
    public final FirmwareController owner;

    public BleScanCallback(FirmwareController owner) {
        this.owner = owner;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        owner.handler.post(new ScanResultTask(this, result, 1));
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) owner.handler.post(new ScanResultTask(this, result, 0));
    }

    @Override
    public void onScanFailed(int errorCode) {
        owner.handler.post(new DispatchTask(this, errorCode, 4));
    }
}
