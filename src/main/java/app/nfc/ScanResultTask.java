/*
 * Carries one BLE scan result from the scan callback to the controller's handler thread, where
 * FirmwareController.onScanResult receives it. Batch results (kind 0) and single results (kind 1)
 * take the same path.
 */
package app.nfc;

import android.bluetooth.le.ScanResult;

public final class ScanResultTask implements Runnable {
    // 0 = BLE batch results, 1 = BLE scan result
    public final int kind;
    public final BleScanCallback owner;
    public final ScanResult result;

    public ScanResultTask(BleScanCallback owner, ScanResult result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
            default:
                FirmwareController.onScanResult(owner.owner, result);
                break;
        }
    }
}
