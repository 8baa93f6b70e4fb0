/*
 * Serves two owners through one class. Built with a MirrorSession, execute forwards the message as
 * a SessionTask on the session's handler. Built with a DeviceFirmwareActivity, updateProgress
 * folds transfer progress into a shared TransferProgress, logs changes, and posts a
 * DeviceStatusTask to the activity's main handler. Each constructor fills owner and payload with a
 * different type, so only the method that matches the constructor may be called.
 */
package app.nfc;

import io.lanlenix.mirror.DeviceFirmwareActivity;

public final class ProgressReporter implements TaskCallback {
    public final Object owner;
    public final Object payload;
    public final int token;

    public ProgressReporter(int token, String message, MirrorSession mirrorSession) {
        this.owner = mirrorSession;
        this.token = token;
        this.payload = message;
    }

    public ProgressReporter(DeviceFirmwareActivity deviceFirmwareActivity, TransferProgress transferProgress, int token) {
        this.owner = deviceFirmwareActivity;
        this.payload = transferProgress;
        this.token = token;
    }

    @Override // app.nfc.TaskCallback
    public final void execute() {
        MirrorSession mirrorSession = (MirrorSession) this.owner;
        mirrorSession.handler.post(new SessionTask(mirrorSession, this.token, (String) this.payload, 0));
    }

    public final void updateProgress(String status, int done, int total, String code) {
        DeviceFirmwareActivity deviceFirmwareActivity = (DeviceFirmwareActivity) this.owner;
        TransferProgress transferProgress = (TransferProgress) this.payload;
        int token = this.token;
        // Updates to the shared TransferProgress are serialized on that object; the status post at
        // the end runs outside the lock.
        synchronized (transferProgress) {
            if (status.matches("waiting|sending|finishing|success|error")) {
                int size = transferProgress.size;
                // A report counts only if its total equals the known size and done is within
                // 0..size, and max keeps the count from going backward. Example: with size 1000
                // and transferred 600, a report of done 400 leaves 600.
                if (total == size && done >= 0 && done <= size) {
                    transferProgress.transferred = Math.max(transferProgress.transferred, done);
                }
                // Progress is measured in tenths, with size floored at 1 so it never divides by
                // zero; 600 of 1000 gives 6. A line is logged only when the status or the tenth
                // changes, so repeated reports at the same step write nothing.
                int tenths = (int) ((transferProgress.transferred * 10L) / Math.max(1, transferProgress.size));
                if (!status.equals(transferProgress.lastStatus) || tenths != transferProgress.lastTenths) {
                    DebugLog.log("bit-" + status + " done=" + transferProgress.transferred + " total=" + transferProgress.size);
                    transferProgress.lastStatus = status;
                    transferProgress.lastTenths = tenths;
                }
                if (status.equals("error")) {
                    // A code is logged as given only if it is BIT_ followed by 1 to 35 capitals or
                    // underscores, or CANCELLED; null or any other code is logged as BIT_IO.
                    DebugLog.log("bit-result ".concat(code != null && code.matches("(?:BIT_[A-Z_]{1,35}|CANCELLED)") ? code : "BIT_IO"));
                }
                if (status.equals("success")) {
                    DebugLog.log("bit-result device-ack-consumed");
                }
            }
        }
        // Posted for every status, including ones that fail the pattern check above, with the raw
        // done, total and code values.
        deviceFirmwareActivity.mainHandler.post(new DeviceStatusTask(deviceFirmwareActivity, token, status, code, done, total));
    }
}
