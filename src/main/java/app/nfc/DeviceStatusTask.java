/*
 * Runs one status update on the thread of the handler it is posted to, in one of three forms
 * chosen by the constructor. Kind 0 applies firmware transfer status to DeviceFirmwareActivity,
 * kind 1 applies it to MainActivity through a StepGroup, and kind 2 answers a GATT descriptor
 * write on the BLE mirror server. Every kind first compares the captured generation with the
 * owner's current value and does nothing on a mismatch, so updates queued for a replaced run are
 * dropped. For kinds 0 and 1, firstValue and secondValue hold done and total; for kind 2 they hold
 * the write status and the request id.
 */
package app.nfc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import app.activity.StepGroup;
import io.lanlenix.mirror.DeviceFirmwareActivity;
import io.lanlenix.mirror.MainActivity;

public final class DeviceStatusTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int generation;
    public final Object subject;
    public final int firstValue;
    public final int secondValue;
    public final Object detail;

    public DeviceStatusTask(StepGroup stepGroup, int generation, String status, int done, int total, String code) {
        this.kind = 1;
        this.target = stepGroup;
        this.generation = generation;
        this.subject = status;
        this.firstValue = done;
        this.secondValue = total;
        this.detail = code;
    }

    public DeviceStatusTask(DeviceFirmwareActivity deviceFirmwareActivity, int generation, String status, String code, int done, int total) {
        this.kind = 0;
        this.target = deviceFirmwareActivity;
        this.generation = generation;
        this.subject = status;
        this.detail = code;
        this.firstValue = done;
        this.secondValue = total;
    }

    public DeviceStatusTask(GattServerCallbackAdapter gattServerCallbackAdapter, int generation, BluetoothDevice bluetoothDevice, int status, BluetoothGattDescriptor bluetoothGattDescriptor, int requestId) {
        this.kind = 2;
        this.target = gattServerCallbackAdapter;
        this.generation = generation;
        this.subject = bluetoothDevice;
        this.firstValue = status;
        this.detail = bluetoothGattDescriptor;
        this.secondValue = requestId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                DeviceFirmwareActivity deviceFirmwareActivity = (DeviceFirmwareActivity) this.target;
                int token = this.generation;
                String status = (String) this.subject;
                String code = (String) this.detail;
                int done = this.firstValue;
                int total = this.secondValue;
                // A stale generation, or a finishing or destroyed activity, ends the task without
                // changing anything.
                if (token != deviceFirmwareActivity.generation || deviceFirmwareActivity.isFinishing() || deviceFirmwareActivity.isDestroyed()) {
                    return;
                }
                // success and error are terminal. The USB session reference is dropped in both
                // cases; success releases the firmware and clears the error code, and error keeps
                // the code for display.
                if (status.equals("error") || status.equals("success")) {
                    deviceFirmwareActivity.usbSession = null;
                    if (status.equals("success")) {
                        deviceFirmwareActivity.releaseFirmware();
                        deviceFirmwareActivity.screen = "success";
                        deviceFirmwareActivity.errorCode = null;
                    } else {
                        deviceFirmwareActivity.screen = "error";
                        deviceFirmwareActivity.errorCode = code;
                    }
                    // If a finish was requested while the transfer ran, the firmware is released
                    // and the activity finishes without rendering.
                    if (deviceFirmwareActivity.finishRequested) {
                        deviceFirmwareActivity.releaseFirmware();
                        deviceFirmwareActivity.finish();
                        return;
                    }
                } else {
                    // While the screen is stopping, intermediate statuses are ignored so they do
                    // not pull it back to a progress step.
                    if (deviceFirmwareActivity.screen.equals("stopping")) {
                        return;
                    }
                    boolean sameStep = deviceFirmwareActivity.screen.equals(status);
                    deviceFirmwareActivity.screen = status;
                    deviceFirmwareActivity.progressValue = done;
                    deviceFirmwareActivity.progressMax = total;
                    // When the status repeats the current screen and a progress bar exists, only
                    // the bar is updated; a new status, or a missing bar, leads to a full render.
                    if (sameStep && deviceFirmwareActivity.progressBar != null) {
                        deviceFirmwareActivity.updateProgress();
                        return;
                    }
                }
                deviceFirmwareActivity.render();
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) ((StepGroup) this.target).groups;
                int sessionId = mainActivity.sessionId;
                int requestToken = this.generation;
                // Requires the request token to equal the current sessionId and the activity not
                // to be finishing.
                if (requestToken != sessionId || mainActivity.isFinishing()) {
                    return;
                }
                // Statuses are prefixed, so sending becomes the fw-sending screen; sameScreen is
                // computed before the screen field is overwritten.
                String screen = "fw-" + ((String) this.subject);
                boolean sameScreen = mainActivity.screen.equals(screen);
                mainActivity.progressDone = this.firstValue;
                mainActivity.progressTotal = this.secondValue;
                // The error code is replaced on every update, including with null.
                mainActivity.errorCode = (String) this.detail;
                mainActivity.screen = screen;
                // On success the firmware buffer is closed, which zeroes its bytes, and both the
                // firmware session and the scan session are cleared.
                if (((String) this.subject).equals("success")) {
                    FirmwareBuffer firmwareBuffer = mainActivity.firmwareSession;
                    if (firmwareBuffer != null) {
                        firmwareBuffer.close();
                    }
                    mainActivity.firmwareSession = null;
                    mainActivity.scanSession = null;
                }
                if (sameScreen && mainActivity.progressBar != null) {
                    mainActivity.updateProgress();
                    return;
                } else {
                    mainActivity.render();
                    return;
                }
            default:
                GattServerCallbackAdapter gattServerCallbackAdapter = (GattServerCallbackAdapter) this.target;
                int serverToken = this.generation;
                int requestId = this.secondValue;
                BleMirrorServer bleMirrorServer = gattServerCallbackAdapter.owner;
                // A response is sent only while the server is running on the same generation;
                // otherwise the request gets no answer.
                if (bleMirrorServer.running && serverToken == bleMirrorServer.generation) {
                    try {
                        BluetoothDevice connectedDevice = bleMirrorServer.device;
                        BluetoothDevice requestingDevice = (BluetoothDevice) this.subject;
                        // With no device connected yet, any requester matches; once a device is
                        // connected, only that device does.
                        boolean deviceMatches = connectedDevice == null || connectedDevice.equals(requestingDevice);
                        BluetoothGattDescriptor bluetoothGattDescriptor = (BluetoothGattDescriptor) this.detail;
                        // Only a successful write to our characteristic's CCC descriptor is accepted
                        boolean accepted = deviceMatches && this.firstValue == BluetoothGatt.GATT_SUCCESS && bluetoothGattDescriptor != null && BleMirrorServer.CCC_DESCRIPTOR_UUID.equals(bluetoothGattDescriptor.getUuid()) && bluetoothGattDescriptor.getCharacteristic() == bleMirrorServer.characteristic;
                        // A rejected write is answered with status 257 and no value rather than
                        // left unanswered.
                        int responseStatus = accepted ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
                        int offset = 0;
                        byte[] value = null;
                        if (accepted) {
                            // The accepted answer reports the server's current notifyEnabled
                            // state, not the value the client wrote.
                            if (bleMirrorServer.notifyEnabled) {
                                value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                            } else {
                                value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                            }
                        }
                        bleMirrorServer.gattServer.sendResponse(requestingDevice, requestId, responseStatus, offset, value);
                        return;
                    } catch (Exception exception) {
                        // Any exception while responding, such as one from sendResponse, fails the
                        // whole server with a code derived from the exception.
                        bleMirrorServer.fail(BleMirrorServer.errorCode(exception));
                        return;
                    }
                }
                return;
        }
    }
}
