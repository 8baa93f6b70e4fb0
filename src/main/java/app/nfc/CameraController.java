/*
 * Runs a camera preview on a dedicated handler thread, while CameraStateCallback and the surface
 * listener fill its device, surface and session fields. Construction starts the thread and hooks
 * the TextureView. close marks the controller closed once and posts the rest of the work to that
 * thread. reportFailure counts the error, closes the controller and notifies the UI thread through
 * a DispatchTask of kind 5.
 */
package app.nfc;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import io.lanlenix.mirror.PolicyCompareActivity;

import app.policy.PolicyHolder;

public final class CameraController implements AutoCloseable {
    public final PolicyCompareActivity activity;
    public final TextureView textureView;
    public final PolicyHolder host;
    public final HandlerThread handlerThread = new HandlerThread("Mirror-Policy-QR");
    public final Handler handler;
    public volatile Size previewSize;
    public CameraDevice device;
    public Surface previewSurface;
    public CaptureRequest.Builder requestBuilder;
    public CameraCaptureSession session;
    public boolean frontFacing;
    public Rect activeArea;
    public float maxZoom = 1.0f;
    public int sensorOrientation;
    public int afRegionCount;
    public int aeRegionCount;
    public int focusMode;
    public volatile boolean closed;
    public volatile boolean paused;
    public ImageReader imageReader;
    public long lastFrameTime;
    public boolean started;

    public CameraController(
        PolicyCompareActivity activity,
        TextureView textureView,
        PolicyHolder host
    ) {
        this.activity = activity;
        this.textureView = textureView;
        this.host = host;
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        textureView.setSurfaceTextureListener(new SurfaceListener(this, 0));
        if (textureView.isAvailable()) {
            // When the texture is already available, task kind 2 is posted directly rather than
            // waiting on the listener.
            handler.post(new PolicyCameraTask(this, 2));
        }
    }

    /**
     * Picks the largest-area size that fits within both bounds, keeping the first of equal areas,
     * and returns null when sizes is null or none fit. From 1920x1080, 1280x720 and 640x480 with
     * bounds of 1280x1024, it picks 1280x720. Areas are multiplied as long so that large sizes
     * cannot overflow int.
     */
    public static Size chooseSize(
        Size[] sizes,
        int maxWidth,
        int maxHeight
    ) {
        Size selected = null;
        if (sizes == null) {
            return selected;
        }
        for (Size candidate : sizes) {
            if (
                candidate.getWidth() <= maxWidth
                    && candidate.getHeight() <= maxHeight
                    && (
                        selected == null
                            || (
                                (long) candidate.getWidth()
                                    * candidate.getHeight()
                            )
                                > (long) selected.getWidth()
                                    * selected.getHeight()
                    )
            ) {
                selected = candidate;
            }
        }
        return selected;
    }

    public final void reportFailure() {
        // A failed camera has no open in flight, so the teardown ends the camera thread; a
        // controller already closed while its open was in flight ends the thread here.
        started = false;
        // close sets closed, so only the first failure is counted and reported.
        if (!closed) {
            // The error counter is static and shared, so its update locks on ScanSupport.class.
            synchronized (ScanSupport.class) {
                ScanSupport.cameraErrors++;
            }
            close();
            PolicyHolder host = this.host;
            DispatchTask action = new DispatchTask(host, host.state, 5);
            host.activity.runOnUiThread(action);
        } else {
            handlerThread.quitSafely();
        }
    }

    /**
     * Meters a centred rectangle of half the crop's width and half its height, with weight 800. A
     * 4000x3000 crop at the origin gives a 2000x1500 rectangle at 1000,750. Math.max keeps each
     * side at least 1 for tiny crops.
     */
    public final void updateMeteringRegions() {
        if (requestBuilder == null || activeArea == null) {
            return;
        }
        Rect crop = requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        if (crop == null) {
            crop = activeArea;
        }
        MeteringRectangle[] regions = {
            new MeteringRectangle(
                crop.centerX() - Math.max(1, crop.width() / 2) / 2,
                crop.centerY() - Math.max(1, crop.height() / 2) / 2,
                Math.max(1, crop.width() / 2),
                Math.max(1, crop.height() / 2),
                800
            )
        };
        // Regions are set only when the region counts are above zero.
        if (afRegionCount > 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
        }
        if (aeRegionCount > 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
        }
    }

    @Override
    public final void close() {
        // The volatile flag makes close idempotent across threads, and the remaining work runs as
        // task kind 1 on the camera thread.
        if (!closed) {
            closed = true;
            handler.post(new PolicyCameraTask(this, 1));
        }
    }
}
