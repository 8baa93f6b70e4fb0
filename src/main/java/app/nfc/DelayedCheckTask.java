/*
 * Delayed watchdog task whose mode is chosen by kind. Kind 0 reports a camera error on the QR
 * screen if that screen is still current. Any other kind checks whether a BLE write or
 * acknowledgement on a FirmwareController is still outstanding when the delay ends.
 */
package app.nfc;

import io.lanlenix.mirror.MainActivity;

public final class DelayedCheckTask implements Runnable {
    public final int kind;
    public final Object source;
    public final int generation;
    public final boolean source_bit;

    public DelayedCheckTask(Object source, int generation, boolean bit, int kind) {
        this.kind = kind;
        this.source = source;
        this.generation = generation;
        this.source_bit = bit;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = ((ScannerHost) source).activity;
                // source_bit picks the state name, with true reported as "qr" and false as
                // "qr-read".
                if (activity.qrScreen && generation == activity.progressGeneration)
                    activity.state(source_bit ? "qr" : "qr-read", "cameraError", null);
                break;
            }
            default: {
                FirmwareController controller = (FirmwareController) source;
                // The task acts only if the same controller run is still live and either a write
                // is pending or, with source_bit set, an acknowledgement is still awaited. Because
                // && binds tighter than ||, the bit only qualifies awaitingAck.
                if (controller.active && !controller.aborted && controller.writeSeq == generation
                        && (controller.writePending || source_bit && controller.transfer.awaitingAck)) {
                    // Once the transfer has stopped, a leftover pending flag is cleared and the
                    // device is powered off instead of reporting a timeout.
                    if (controller.transfer.stopped) {
                        controller.writePending = false;
                        controller.sendPowerOff();
                    } else {
                        controller.fail(source_bit ? "BLE_ACK_TIMEOUT" : "BLE_WRITE");
                    }
                }
                break;
            }
        }
    }
}
