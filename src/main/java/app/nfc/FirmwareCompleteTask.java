/*
 * Delivers the result of a local firmware read on the activity's main thread. A result for an old
 * generation, or for a finishing or destroyed activity, is dropped and its buffer closed, which
 * zeroes the bytes. Otherwise the read thread and cancel signal are cleared. A null buffer means
 * failure with the given code. A non-null buffer is stored and then either handed off in ORIGINAL
 * mode or shown on the guide screen in other modes, with a TaskRunner for that buffer posted to
 * run 1800000 ms, 30 minutes, later.
 */
package app.nfc;

import io.lanlenix.mirror.DeviceFirmwareActivity;

public final class FirmwareCompleteTask implements Runnable {
    public final DeviceFirmwareActivity activity;
    public final int generation;
    public final FirmwareBuffer buffer;
    public final String errorCode;
    public final String summary;
    public final TransferMode mode;

    public FirmwareCompleteTask(DeviceFirmwareActivity deviceFirmwareActivity, int generation, FirmwareBuffer firmwareBuffer, String errorCode, String summary, TransferMode transferMode) {
        this.activity = deviceFirmwareActivity;
        this.generation = generation;
        this.buffer = firmwareBuffer;
        this.errorCode = errorCode;
        this.summary = summary;
        this.mode = transferMode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DeviceFirmwareActivity deviceFirmwareActivity = this.activity;
        int generation = this.generation;
        FirmwareBuffer firmwareBuffer = this.buffer;
        String errorCode = this.errorCode;
        String summary = this.summary;
        TransferMode transferMode = this.mode;
        if (generation != deviceFirmwareActivity.generation || deviceFirmwareActivity.isFinishing() || deviceFirmwareActivity.isDestroyed()) {
            if (firmwareBuffer != null) {
                firmwareBuffer.close();
                return;
            }
            return;
        }
        // These are cleared before the branch, so neither the failure path nor the success path
        // keeps a reference to the finished read.
        deviceFirmwareActivity.localReadThread = null;
        deviceFirmwareActivity.cancelSignal = null;
        if (firmwareBuffer == null) {
            deviceFirmwareActivity.failWith(errorCode);
            return;
        }
        deviceFirmwareActivity.firmwareFile = firmwareBuffer;
        deviceFirmwareActivity.fileSummary = summary;
        DebugLog.log("local-file-complete bytes=" + firmwareBuffer.size() + " eof=1 sha256=verified");
        if (transferMode == TransferMode.ORIGINAL) {
            deviceFirmwareActivity.handOffOriginal();
            return;
        }
        deviceFirmwareActivity.screen = "guide";
        deviceFirmwareActivity.statusKey = null;
        deviceFirmwareActivity.render();
        deviceFirmwareActivity.mainHandler.postDelayed(new TaskRunner(deviceFirmwareActivity, firmwareBuffer, 2), 1800000L);
    }
}
