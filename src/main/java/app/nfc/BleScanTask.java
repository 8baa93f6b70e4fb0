/*
 * Runs the steps of the BLE firmware connection on the controller's handler, selected by action.
 * Action 0 starts the run, 1 cancels it, and 2 releases it and reports success. Actions 3 and 5
 * swap the filtered low-power scan for an unfiltered low-latency one, 4 fails on scan timeout, and
 * any other action fails when the device never sent ready. Action 0 schedules 3 after 12 s and 4
 * after 30 s. Each later step rechecks active and device, so it does nothing once a device is
 * found or the run has ended.
 */
package app.nfc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.List;

public final class BleScanTask implements Runnable {
    public final int action;
    public final FirmwareController owner;

    public BleScanTask(FirmwareController owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                FirmwareController controller = owner;
                Context context = controller.context;
                // Because active is set here, a repeated start cannot register the receiver or
                // start the scan twice.
                if (controller.active) return;
                controller.active = true;
                try {
                    BluetoothManager manager = (BluetoothManager) context.getSystemService(
                            Context.BLUETOOTH_SERVICE);
                    controller.adapter = manager == null ? null : manager.getAdapter();
                    // A missing manager or adapter, or Bluetooth being switched off, ends the run
                    // with BLE_UNAVAILABLE before anything is registered.
                    if (controller.adapter == null || !controller.adapter.isEnabled()) {
                        controller.fail("BLE_UNAVAILABLE");
                        return;
                    }
                    // Bond-state changes and pairing requests go to receiver, which posts them
                    // back to this handler.
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                    // From API level 33 the registration takes an explicit export flag, and older
                    // levels use the two-argument form.
                    if (Build.VERSION.SDK_INT >= 33) {
                        context.registerReceiver(controller.receiver, filter,
                                Context.RECEIVER_EXPORTED);
                    } else {
                        context.registerReceiver(controller.receiver, filter);
                    }
                    // Records the registration so that later code can tell the receiver needs
                    // unregistering.
                    controller.receiverRegistered = true;
                    controller.scanner = controller.adapter.getBluetoothLeScanner();
                    if (controller.scanner == null) {
                        controller.fail("BLE_UNAVAILABLE");
                        return;
                    }
                    controller.updateStatus("searching", null);
                    controller.log("original-scan");
                    // A match on either filter is enough: the given device name or an advertised
                    // SERVICE_UUID.
                    List<ScanFilter> filters = Arrays.asList(
                            new ScanFilter.Builder().setDeviceName("-lanlenix-").build(),
                            new ScanFilter.Builder()
                                    .setServiceUuid(new ParcelUuid(FirmwareController.SERVICE_UUID))
                                    .build());
                    // With a report delay of 0, each result arrives at once through onScanResult
                    // instead of being batched.
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                            .setReportDelay(0)
                            .build();
                    controller.scanner.startScan(filters, settings, controller.scanCallback);
                    controller.log("original-scan-filtered");
                    // For example, at 12 s a still-unmatched filtered scan is stopped and replaced
                    // 250 ms later by an unfiltered scan. At 30 s with no device found, the run
                    // fails with BLE_SCAN_TIMEOUT.
                    controller.handler.postDelayed(new BleScanTask(controller, 3), 12_000L);
                    controller.handler.postDelayed(new BleScanTask(controller, 4), 30_000L);
                } catch (SecurityException exception) {
                    controller.fail("MIRROR_PERMISSION");
                } catch (Exception exception) {
                    controller.fail("BLE_CONNECT");
                }
                break;
            }
            case 1: {
                owner.fail("CANCELLED");
                break;
            }
            case 2: {
                FirmwareController controller = owner;
                controller.release();
                controller.updateStatus("success", null);
                break;
            }
            case 3: {
                FirmwareController controller = owner;
                if (!controller.active || controller.device != null) break;
                try {
                    // The filtered scan is stopped before the delayed restart, so the same
                    // callback never serves two scans at once.
                    controller.scanner.stopScan(controller.scanCallback);
                    controller.handler.postDelayed(new BleScanTask(controller, 5), 250L);
                } catch (SecurityException exception) {
                    controller.fail("MIRROR_PERMISSION");
                }
                break;
            }
            case 4: {
                FirmwareController controller = owner;
                if (controller.active && controller.device == null) {
                    // The counts of advertisers seen and named are logged before failing, to show
                    // what the scan met.
                    controller.log("original-scan-seen " + controller.scanCount + " named "
                            + controller.nameSeenCount);
                    controller.fail("BLE_SCAN_TIMEOUT");
                }
                break;
            }
            case 5: {
                FirmwareController controller = owner;
                if (!controller.active || controller.device != null) break;
                try {
                    controller.log("original-scan-active");
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setReportDelay(0)
                            .build();
                    // A null filter list lets every nearby advertiser reach the scan callback.
                    controller.scanner.startScan(null, settings, controller.scanCallback);
                } catch (SecurityException exception) {
                    controller.fail("MIRROR_PERMISSION");
                } catch (Exception exception) {
                    controller.fail("BLE_CONNECT");
                }
                break;
            }
            default: {
                FirmwareController controller = owner;
                // Fallback action for a start timeout, which does nothing once readyReceived is
                // set.
                if (!controller.active || controller.transfer.readyReceived) break;
                try {
                    int bond = controller.device.getBondState();
                    controller.log("original-bond-at-timeout " + bond);
                    // A device still in BOND_BONDING is reported as BLE_PIN_TIMEOUT, and any other
                    // bond state as BLE_START_TIMEOUT.
                    controller.fail(bond == BluetoothDevice.BOND_BONDING ? "BLE_PIN_TIMEOUT" : "BLE_START_TIMEOUT");
                } catch (SecurityException exception) {
                    controller.fail("MIRROR_PERMISSION");
                }
                break;
            }
        }
    }
}
