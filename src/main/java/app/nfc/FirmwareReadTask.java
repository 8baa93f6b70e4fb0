/*
 * Reads a firmware file the user chose, through the content resolver on a background thread, and
 * always posts the outcome to the activity's main handler. It first queries the display name and
 * size and checks the name. It then streams the content into a FirmwareBuffer and reports
 * progress. The cancellation signal goes to every resolver call and to the progress listener.
 */
package app.nfc;

import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import io.lanlenix.mirror.DeviceFirmwareActivity;

import java.io.IOException;

/** 在后台读取用户选择的本地固件文件。 */
public final class FirmwareReadTask implements Runnable {
    public final int generation;
    public final Uri uri;
    public final DeviceFirmwareActivity activity;
    public final CancellationSignal cancellationSignal;
    public final TransferMode mode;
    public FirmwareReadTask(
            DeviceFirmwareActivity activity, Uri uri,
            CancellationSignal cancellationSignal, TransferMode mode,
            int generation) {
        this.activity = activity;
        this.uri = uri;
        this.cancellationSignal = cancellationSignal;
        this.mode = mode;
        this.generation = generation;
    }
    @Override
    public final void run() {
        FirmwareBuffer firmware = null;
        String fileName = null;
        // -1 marks an unknown size; it stays when the provider reports the size column as null.
        long fileSize = -1;
        String error = null;
        try {
            try (Cursor cursor = activity.getContentResolver().query(
                    uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                    null, null, null, cancellationSignal)) {
                // A missing or empty result means the file cannot be described, and this is
                // reported as a read failure.
                if (cursor == null || !cursor.moveToFirst()) throw new IOException("LOCAL_FIRMWARE_READ");
                fileName = cursor.getString(0);
                if (!cursor.isNull(1)) fileSize = cursor.getLong(1);
            }
            ScanSupport.checkFirmwareName(fileName, mode);
            try (ParcelFileDescriptor descriptor =
                    activity.getContentResolver().openFileDescriptor(uri, "r", cancellationSignal)) {
                if (descriptor == null) {
                    throw new IOException("LOCAL_FIRMWARE_READ");
                }
                try (ParcelFileDescriptor.AutoCloseInputStream input =
                        new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
                    firmware = ScanSupport.readFirmware(
                            fileName, mode, input, fileSize,
                            new CancelCondition(activity, generation, cancellationSignal));
                }
            }
        } catch (Exception failure) {
            String message = failure.getMessage();
            // Messages already in the LOCAL_FIRMWARE_ form pass through unchanged. Anything else,
            // including a null message or ordinary system text, becomes LOCAL_FIRMWARE_READ.
            error = message != null && message.matches("LOCAL_FIRMWARE_[A-Z_]+")
                    ? message : "LOCAL_FIRMWARE_READ";
        }
        // Posted on both success and failure, with generation passed along with the result.
        activity.mainHandler.post(new FirmwareCompleteTask(
                activity, generation, firmware, error, fileName, mode));
    }
}
