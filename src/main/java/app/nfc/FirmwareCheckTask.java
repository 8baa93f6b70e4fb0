/*
 * Small posted task with two modes. Kind 0 marks a FirmwareLoader as timed out before calling
 * cancel. Any other kind releases the shared uploader's firmware, but only if its handle still
 * equals the given ticket.
 */
package app.nfc;

public final class FirmwareCheckTask implements Runnable {
    // 0 = loader cancel, otherwise uploader release
    public final int kind;
    public final Object payload;

    public FirmwareCheckTask(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                FirmwareLoader firmwareLoader = (FirmwareLoader) payload;
                firmwareLoader.timedOut = true;
                firmwareLoader.cancel();
                break;
            }
            default: {
                String firmwarePath = (String) payload;
                FirmwareUploader firmwareUploader = FirmwareUploader.defaultUploader;
                // The compare and the release share the uploader's lock, so handle cannot change
                // between them, and a null path never matches.
                synchronized (firmwareUploader) {
                    if (firmwarePath != null && firmwarePath.equals(firmwareUploader.handle))
                        firmwareUploader.releaseFirmware();
                }
                break;
            }
        }
    }
}
