/*
 * Routes camera open, disconnect and error events to one of two owner types, chosen by kind, and
 * handles both the same way. On open it stores the device, sizes the owner's SurfaceTexture to
 * previewSize and wraps it in a Surface. It then starts a capture session with that surface and
 * the ImageReader's surface, passing the same kind to CameraSessionCallback and running on the
 * owner's handler. A device that opens after its owner has closed is closed at once and the owner's
 * camera thread ends, and every failure calls reportFailure or fallback.
 */
package app.nfc;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.view.Surface;

import java.util.Arrays;

// Kind 0 drives a CameraController, any other kind a CameraSession.
public final class CameraStateCallback extends CameraDevice.StateCallback {
    public final AutoCloseable owner;
    public final int kind;

    public CameraStateCallback(AutoCloseable owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onOpened(CameraDevice device) {
        // The owner is cast inside each case, so kind must match the owner's real type or the cast
        // throws ClassCastException.
        switch (kind) {
            case 0:
                // The open can complete after close was requested, and closing the device here
                // stops a closed owner from holding it.
                if (((CameraController) owner).closed) {
                    device.close();
                    ((CameraController) owner).handlerThread.quitSafely();
                    return;
                }
                CameraController controller = (CameraController) owner;
                // The device is stored before the try, so the owner has it even if session setup
                // fails below.
                controller.device = device;
                try {
                    SurfaceTexture texture = controller.textureView.getSurfaceTexture();
                    // A missing texture is turned into an exception so that it takes the same
                    // failure path as any setup error.
                    if (texture == null) {
                        throw new IllegalStateException("CAMERA_SURFACE");
                    }
                    texture.setDefaultBufferSize(controller.previewSize.getWidth(), controller.previewSize.getHeight());
                    controller.previewSurface = new Surface(texture);
                    controller.device.createCaptureSession(Arrays.asList(controller.previewSurface, controller.imageReader.getSurface()), new CameraSessionCallback(this, 0), controller.handler);
                } catch (Exception exception) {
                    controller.reportFailure();
                }
                return;
            default:
                if (((CameraSession) owner).closed) {
                    device.close();
                    ((CameraSession) owner).cameraThread.quitSafely();
                    return;
                }
                CameraSession session = (CameraSession) owner;
                session.cameraDevice = device;
                try {
                    SurfaceTexture texture = session.textureView.getSurfaceTexture();
                    if (texture == null) {
                        throw new IllegalStateException("CAMERA_SURFACE");
                    }
                    texture.setDefaultBufferSize(session.previewSize.getWidth(), session.previewSize.getHeight());
                    session.previewSurface = new Surface(texture);
                    session.cameraDevice.createCaptureSession(Arrays.asList(session.previewSurface, session.imageReader.getSurface()), new CameraSessionCallback(this, 1), session.handler);
                } catch (Exception exception) {
                    session.fallback();
                }
                return;
        }
    }

    @Override
    public final void onDisconnected(CameraDevice device) {
        switch (kind) {
            case 0:
                device.close();
                ((CameraController) owner).reportFailure();
                return;
            default:
                device.close();
                ((CameraSession) owner).fallback();
                return;
        }
    }

    /**
     * The error code is not examined; every error is handled like a disconnect, by closing the
     * device and notifying the owner.
     */
    @Override
    public final void onError(CameraDevice device, int ignoredCode) {
        switch (kind) {
            case 0:
                device.close();
                ((CameraController) owner).reportFailure();
                return;
            default:
                device.close();
                ((CameraSession) owner).fallback();
                return;
        }
    }
}
