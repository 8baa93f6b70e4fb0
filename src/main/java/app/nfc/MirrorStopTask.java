/*
 * Main-thread task that leaves the QR scanner screen once and hands the scan outcome to the mirror
 * session. It closes the scanner, clears the QR flag and bumps the screen generation. It then
 * posts a QrScanTask with code 0 for the pairing scan (plainScan carries ScannerHost's plain-scan
 * flag) or 1 for a scan the desktop asked for.
 */
package app.nfc;

import io.lanlenix.mirror.MainActivity;

public final class MirrorStopTask implements Runnable {
    public final ScannerHost owner;
    public final int generation;
    public final boolean plainScan;
    public final String message;

    public MirrorStopTask(
            ScannerHost owner,
            int generation,
            boolean plainScan,
            String message
    ) {
        this.owner = owner;
        this.generation = generation;
        this.plainScan = plainScan;
        this.message = message;
    }

    @Override
    public void run() {
        MainActivity activity = owner.activity;
        // Tasks posted for an earlier screen are dropped here, and bumping the generation below
        // makes a second stop task for the same screen return here as well.
        if (!activity.qrScreen || generation != activity.progressGeneration) return;
        if (activity.qrScanner != null) activity.qrScanner.close();
        activity.qrScanner = null;
        activity.qrScreen = false;
        activity.progressGeneration++;
        MirrorSession connection = activity.controller;
        if (plainScan) connection.handler.post(new QrScanTask(0, message, connection));
        else connection.handler.post(new QrScanTask(1, message, connection));
    }
}
