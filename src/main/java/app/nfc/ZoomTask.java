/*
 * Sets the digital zoom of the owner chosen by kind (0 a CameraController, any other kind a
 * CameraSession) on its camera thread. The zoom is held between 1 and the camera's maximum, the
 * crop region is the centred part of the active array that this zoom leaves, and the repeating
 * preview is restarted with it. The policy scanner also recentres its metering regions on the
 * new crop.
 */
package app.nfc;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

public final class ZoomTask implements Runnable {
    public final AutoCloseable owner;
    public final float zoom;
    public final int kind;

    public ZoomTask(AutoCloseable owner, float zoom, int kind) {
        this.owner = owner;
        this.zoom = zoom;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CaptureRequest.Builder builder;
        CameraCaptureSession session;
        Rect area;
        float max;
        Handler handler;
        if (kind == 0) {
            CameraController controller = (CameraController) owner;
            if (controller.closed) return;
            builder = controller.requestBuilder;
            session = controller.session;
            area = controller.activeArea;
            max = controller.maxZoom;
            handler = controller.handler;
        } else {
            CameraSession scanner = (CameraSession) owner;
            if (scanner.closed) return;
            builder = scanner.requestBuilder;
            session = scanner.captureSession;
            area = scanner.activeArea;
            max = scanner.maxZoom;
            handler = scanner.handler;
        }
        if (builder == null || session == null || area == null) return;
        float z = Math.max(1f, Math.min(zoom, max));
        // Example: a 4000x3000 array at 2x gives the 2000x1500 crop at 1000,750.
        int width = Math.round(area.width() / z);
        int height = Math.round(area.height() / z);
        int left = area.left + (area.width() - width) / 2;
        int top = area.top + (area.height() - height) / 2;
        builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + width, top + height));
        if (kind == 0) ((CameraController) owner).updateMeteringRegions();
        try {
            session.setRepeatingRequest(builder.build(), null, handler);
        } catch (Exception ignored) {
            // A session closed meanwhile keeps its last request.
        }
    }
}
