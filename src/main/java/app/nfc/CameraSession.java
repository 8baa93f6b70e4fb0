/*
 * Holds the state of one QR scanning camera session, shared by the UI thread and a dedicated
 * camera handler thread. Construction starts that thread and posts the open task once the texture
 * surface is available. Every later step is a CameraTask that reads and writes these public
 * fields. close and fallback run only once: the closed flag turns repeat calls into no-ops, except
 * that a fallback after close ends the camera thread.
 */
package app.nfc;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import io.lanlenix.mirror.MainActivity;

/** 二维码扫描用的相机会话。 */
public final class CameraSession implements AutoCloseable {
    public final Handler handler;
    public final HandlerThread cameraThread = new HandlerThread("Mirror-QR");
    public final ScannerHost host;
    public final MainActivity activity;
    public final TextureView textureView;
    public final String purpose;

    public boolean opening;
    public boolean frontFacing;
    public int sensorOrientation;
    /**
     * Volatile because close sets it on the caller's thread while the camera and UI threads read
     * it.
     */
    public volatile boolean closed;
    public volatile boolean paused;
    public Rect activeArea;
    public float maxZoom = 1f;
    public int afMode;
    public volatile Size previewSize;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public CaptureRequest.Builder requestBuilder;
    public ImageReader imageReader;
    public Surface previewSurface;
    public long lastFrameTime;

    public CameraSession(
            MainActivity activity,
            TextureView textureView,
            ScannerHost host,
            String purpose) {
        this.purpose = purpose;
        this.activity = activity;
        this.textureView = textureView;
        this.host = host;
        cameraThread.start();
        handler = new Handler(cameraThread.getLooper());
        textureView.setSurfaceTextureListener(new SurfaceListener(this, 1));
        if (textureView.isAvailable()) {
            // When the surface already exists, the open is posted here instead of waiting for the
            // listener.
            handler.post(new CameraTask(this, 2));
        }
    }

    /**
     * Returns the size with the largest area within both bounds, or null when none fit or sizes is
     * null. Areas are compared as long values, and on a tie the earlier size is kept.
     */
    public static Size chooseBestSize(Size[] sizes, int maxWidth, int maxHeight) {
        Size best = null;
        if (sizes != null) {
            for (Size s : sizes) {
                if (s.getWidth() <= maxWidth && s.getHeight() <= maxHeight) {
                    if (best == null
                            || (long) s.getWidth() * s.getHeight()
                            > (long) best.getWidth() * best.getHeight()) {
                        best = s;
                    }
                }
            }
        }
        return best;
    }

    public final void fallback() {
        // A failed camera has no open in flight, so the teardown ends the camera thread; a
        // session already closed while its open was in flight ends the thread here.
        opening = false;
        if (closed) {
            cameraThread.quitSafely();
            return;
        }
        // close runs first, so closed is set and teardown is queued before the host is told to
        // fall back.
        close();
        // Hand the fallback to the host on the UI thread
        DelayedCheckTask task =
                new DelayedCheckTask(host, host.generation, host.plainScan, 0);
        host.activity.runOnUiThread(task);
    }

    @Override
    public final void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Teardown runs on the camera thread after any camera tasks already queued there.
        handler.post(new CameraTask(this, 0));
    }
}
