/*
 * Receives the capture session that CameraStateCallback asked for, for the owner chosen by kind:
 * 0 a CameraController, any other kind a CameraSession. A configured session starts the repeating
 * preview into both the preview surface and the image reader, with the owner's autofocus mode, and
 * then enables the screen's focus and zoom buttons on the UI thread: focus when autofocus is on,
 * zoom when the camera zooms at least 2x. A session for a closed owner is closed at once, and a
 * failure goes to reportFailure or fallback.
 */
package app.nfc;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

public final class CameraSessionCallback extends CameraCaptureSession.StateCallback {
    public final CameraStateCallback parent;
    public final int kind;

    public CameraSessionCallback(CameraStateCallback parent, int kind) {
        this.parent = parent;
        this.kind = kind;
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        switch (kind) {
            case 0: {
                CameraController controller = (CameraController) parent.owner;
                if (controller.closed) {
                    session.close();
                    return;
                }
                controller.session = session;
                try {
                    CaptureRequest.Builder builder = controller.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    builder.addTarget(controller.previewSurface);
                    builder.addTarget(controller.imageReader.getSurface());
                    builder.set(CaptureRequest.CONTROL_AF_MODE, controller.focusMode);
                    controller.requestBuilder = builder;
                    controller.updateMeteringRegions();
                    session.setRepeatingRequest(builder.build(), null, controller.handler);
                    controller.activity.runOnUiThread(new ButtonStateTask(controller.host, controller.host.state,
                            controller.focusMode != CameraMetadata.CONTROL_AF_MODE_OFF, controller.maxZoom >= 2f,
                            controller.host.focusButton, controller.host.zoomButton));
                } catch (Exception e) {
                    controller.reportFailure();
                }
                return;
            }
            default: {
                CameraSession owner = (CameraSession) parent.owner;
                if (owner.closed) {
                    session.close();
                    return;
                }
                owner.captureSession = session;
                try {
                    CaptureRequest.Builder builder = owner.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    builder.addTarget(owner.previewSurface);
                    builder.addTarget(owner.imageReader.getSurface());
                    builder.set(CaptureRequest.CONTROL_AF_MODE, owner.afMode);
                    owner.requestBuilder = builder;
                    session.setRepeatingRequest(builder.build(), null, owner.handler);
                    ScannerHost host = owner.host;
                    owner.activity.runOnUiThread(new ButtonStateTask(host, host.generation,
                            host.focusButton, owner.afMode != CameraMetadata.CONTROL_AF_MODE_OFF,
                            host.zoomButton, owner.maxZoom >= 2f));
                } catch (Exception e) {
                    owner.fallback();
                }
                return;
            }
        }
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        if (kind == 0) {
            ((CameraController) parent.owner).reportFailure();
        } else {
            ((CameraSession) parent.owner).fallback();
        }
    }
}
