/*
 * Follows the preview TextureView of a camera owner chosen by kind: 0 a CameraController, any
 * other kind a CameraSession. Once the surface exists the camera open task is posted to the
 * owner's handler, a size change refits the preview, and a destroyed surface closes the owner.
 */
package app.nfc;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public final class SurfaceListener implements TextureView.SurfaceTextureListener {
    public final AutoCloseable owner;
    public final int kind;

    public SurfaceListener(AutoCloseable owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (kind == 0) {
            CameraController controller = (CameraController) owner;
            controller.handler.post(new PolicyCameraTask(controller, 2));
        } else {
            CameraSession session = (CameraSession) owner;
            session.handler.post(new CameraTask(session, 2));
        }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Called on the UI thread, where the transform code runs.
        if (kind == 0) {
            new PolicyCameraTask((CameraController) owner, 3).run();
        } else {
            new CameraTask((CameraSession) owner, 3).run();
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
            owner.close();
        } catch (Exception ignored) {
            // Neither owner throws from close.
        }
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
