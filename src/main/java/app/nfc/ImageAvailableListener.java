/*
 * Decodes QR codes from the camera frames of the owner chosen by kind, on its camera thread. Kind
 * 0 serves the policy scanner (CameraController): any readable QR text goes to the compare screen
 * as a ResultDispatcher, and the scanner's counters are kept in ScanSupport. Any other kind serves
 * MainActivity's scanner (CameraSession): only text accepted for the session's scan purpose is
 * kept, and it goes to the screen as a MirrorStopTask. Frames are decoded at most every 200 ms,
 * none after the first hit or after close, and each frame and its luma copy are released.
 */
package app.nfc;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import java.util.Arrays;

public final class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
    public final AutoCloseable owner;
    public final int kind;

    public ImageAvailableListener(AutoCloseable owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        byte[] luma = null;
        try {
            long now = SystemClock.elapsedRealtime();
            if (kind == 0) {
                CameraController controller = (CameraController) owner;
                if (controller.closed || controller.paused || now - controller.lastFrameTime < 200) return;
                controller.lastFrameTime = now;
            } else {
                CameraSession session = (CameraSession) owner;
                if (session.closed || session.paused || now - session.lastFrameTime < 200) return;
                session.lastFrameTime = now;
            }
            // Plane 0 of YUV_420_888 is the luma, which is all the decoder reads.
            Image.Plane plane = image.getPlanes()[0];
            int width = image.getWidth();
            int height = image.getHeight();
            luma = ScanSupport.extractPlane(plane.getBuffer(), width, height, plane.getRowStride(),
                    plane.getPixelStride(), 0, 0, width, height);
            if (kind == 0) {
                CameraController controller = (CameraController) owner;
                ScanSupport.recordFrameSize(width, height);
                String text = ScanSupport.decodeQrFromLuma(luma, width, height);
                if (text != null) {
                    controller.paused = true;
                    synchronized (ScanSupport.class) {
                        ScanSupport.decoded++;
                    }
                    controller.activity.runOnUiThread(
                            new ResultDispatcher(controller.host, controller.host.state, text, 2));
                }
            } else {
                CameraSession session = (CameraSession) owner;
                // purpose is the scan purpose: null for the pairing scan.
                String text = ScanSupport.decodeQrWithRotation(luma, width, height, session.purpose);
                if (text != null) {
                    session.paused = true;
                    ScannerHost host = session.host;
                    session.activity.runOnUiThread(new MirrorStopTask(host, host.generation, host.plainScan, text));
                }
            }
        } catch (Exception e) {
            if (kind == 0) {
                synchronized (ScanSupport.class) {
                    ScanSupport.frameErrors++;
                }
            }
        } finally {
            image.close();
            if (luma != null) Arrays.fill(luma, (byte) 0);
        }
    }
}
