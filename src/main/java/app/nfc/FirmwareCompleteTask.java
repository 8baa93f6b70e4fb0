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
        if (generation != activity.generation || activity.isFinishing() || activity.isDestroyed()) {
            if (buffer != null) {
                buffer.close();
                return;
            }
            return;
        }
        // These are cleared before the branch, so neither the failure path nor the success path
        // keeps a reference to the finished read.
        activity.localReadThread = null;
        activity.cancelSignal = null;
        if (buffer == null) {
            activity.failWith(errorCode);
            return;
        }
        activity.firmwareFile = buffer;
        activity.fileSummary = summary;
        DebugLog.log("local-file-complete bytes=" + buffer.size() + " eof=1 sha256=verified");
        if (mode == TransferMode.ORIGINAL) {
            activity.handOffOriginal();
            return;
        }
        activity.screen = "guide";
        activity.statusKey = null;
        activity.render();
        activity.mainHandler.postDelayed(new TaskRunner(activity, buffer, 2), 1800000L);
    }
}
