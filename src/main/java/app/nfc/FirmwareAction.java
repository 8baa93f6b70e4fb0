/*
 * Runs one user action on DeviceFirmwareActivity, chosen by the action code, so one Runnable type
 * covers every action. Actions that open a picker or leave the app first do nothing while a picker
 * is open or a job is active. The other actions change screen, model or status fields and then
 * call render.
 */
package app.nfc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import io.lanlenix.mirror.DeviceFirmwareActivity;

public final class FirmwareAction implements Runnable {
    public final DeviceFirmwareActivity activity;

    public final int action;

    public FirmwareAction(DeviceFirmwareActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        DeviceFirmwareActivity self = activity;
        switch (action) {
            case 0:  // PICK_BIT_FOLDER
        // The folder picker applies only in BIT mode and only once a firmware file has been
        // chosen.
        if (self.pickerOpen || self.hasActiveJob() || self.firmwareFile == null || self.model != TransferMode.BIT) {
            return;
        }
        DebugLog.log("bit-folder-picker-open");
        self.inspectUsb();
        // Opens a local-only tree picker with read and write grants; the result returns under
        // request code 41.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(Intent.EXTRA_LOCAL_ONLY, true).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // When a removable root is found, the picker starts there, and a SecurityException
            // while building or launching becomes BIT_PERMISSION.
            Uri root = RemovableFolderChannel.buildRemovableRootUri(self);
            if (root != null) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, root);
            }
            self.startPicker(intent, DeviceFirmwareActivity.BIT_FOLDER);
        } catch (SecurityException ignored) {
            self.failWith("BIT_PERMISSION");
        }
        return;
            case 1:  // CHANGE_MODEL
        self.resetToSource();
        self.model = null;
        self.screen = "models";
        self.render();
        return;
            case 2:  // CONTINUE
        self.errorCode = null;
        // ORIGINAL mode skips the guide screen and hands off the local firmware directly.
        if (self.model == TransferMode.ORIGINAL) {
            self.handOffOriginal();
        } else {
            self.screen = "guide";
            self.render();
        }
        return;
            case 3:  // BACK
        self.handleBack();
        return;
            case 4:  // PICK_FIRMWARE_FILE
        if (self.pickerOpen || self.hasActiveJob() || self.model == null) {
            return;
        }
        // Any openable local file type is accepted, with a read grant only; the result returns
        // under request code 40.
        Intent fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_LOCAL_ONLY, true).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        self.startPicker(fileIntent, DeviceFirmwareActivity.FIRMWARE_FILE);
        return;
            case 5:  // RETRY
        self.resetToSource();
        return;
            case 6:  // QUIT
        self.finish();
        return;
            case 7:  // CANCEL
        self.confirmCancel();
        return;
            case 8:  // SAVE_DIAGNOSTIC
        DeviceFirmwareActivity.exportDiagnostic(self);
        return;
            case 9:  // DEVICE_RETURN
        if (self.pickerOpen || self.hasActiveJob()) {
            return;
        }
        // The status is shown before the browser launches, and it is replaced by
        // deviceBrowserError if no activity can handle the intent or the launch is refused.
        self.statusKey = "deviceReturn";
        self.render();
        try {
            self.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplecorp.example/app/#companion")).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            self.statusKey = "deviceBrowserError";
            self.render();
        }
        return;
            default:
        // Any unlisted code cancels pending work and returns to the source screen.
        self.cancelPending();
        self.screen = "source";
        self.render();
        return;
        }
    }
}
