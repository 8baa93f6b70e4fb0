/*
 * Repeats the start command every 500 ms until the device is ready or the controller stops;
 * retryStart gives up after 180 attempts, about 90 seconds.
 */
package app.nfc;

public final class AckRetryTask implements Runnable {
    public final FirmwareController controller;

    public AckRetryTask(FirmwareController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (!controller.active || controller.transfer.readyReceived || controller.aborted) return;
        if (!controller.writePending) FirmwareController.retryStart(controller);
        // retryStart may have called fail, which clears active, so this is checked again before
        // rescheduling.
        if (controller.active && !controller.transfer.readyReceived) {
            controller.handler.postDelayed(this, 500L);
        }
    }
}
