/*
 * Runs one step of the QR scanner camera lifecycle against a shared CameraSession, chosen by the
 * action code. Action 2 runs on the camera handler. It picks a camera, records its facing,
 * orientation, zoom and focus abilities, and chooses stream sizes. It then queues action 3 on the
 * UI thread to fit the preview, creates the image reader and opens the device, and hands any
 * failure to fallback. Action 1 restarts autofocus, action 0 releases every camera resource and
 * ends the camera thread (or leaves that to the state callback of an open still in flight), and
 * any other code recomputes the TextureView transform.
 */
package app.nfc;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

/** 扫描相机的各项操作：0 关闭，1 触发对焦，2 打开相机，其他值更新预览变换。 */
public final class CameraTask implements Runnable {

    /**
     * The constructor does not check this value, so anything other than 0, 1 or 2 takes the
     * preview transform branch.
     */
    public final int action;
    public final CameraSession controller;

    public CameraTask(CameraSession controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                CameraSession controller = this.controller;
                // An open still in flight keeps the thread: its state callback then closes the
                // device and ends the thread, which quitting now would keep from running.
                boolean openPending = controller.opening && controller.cameraDevice == null;
                // Each resource is closed only if it was created, since an open can fail at any
                // stage; the capture session goes first, then the device, the reader and the
                // preview surface.
                if (controller.captureSession != null) controller.captureSession.close();
                if (controller.cameraDevice != null) controller.cameraDevice.close();
                if (controller.imageReader != null) controller.imageReader.close();
                if (controller.previewSurface != null) controller.previewSurface.release();
                // Clearing the fields makes a focus task that is still queued return at its null
                // checks.
                controller.captureSession = null;
                controller.cameraDevice = null;
                controller.imageReader = null;
                controller.previewSurface = null;
                controller.requestBuilder = null;
                // quitSafely lets messages already due run and then stops the looper, so tasks
                // posted to this handler afterwards are not run.
                if (!openPending) controller.cameraThread.quitSafely();
                return;
            }
            case 1: {
                CameraSession controller = this.controller;
                // Focus is only triggered on an open, live session; with autofocus off there is
                // nothing to trigger.
                if (controller.closed || controller.requestBuilder == null || controller.captureSession == null) return;
                if (controller.afMode == CameraMetadata.CONTROL_AF_MODE_OFF) return;
                try {
                    // Sending cancel and then start as two single captures restarts any focus scan
                    // in progress. The repeating request is then reset to IDLE so later frames do
                    // not each fire a new trigger.
                    controller.requestBuilder.set(
                            CaptureRequest.CONTROL_AF_TRIGGER,
                            CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                    controller.captureSession.capture(controller.requestBuilder.build(), null, controller.handler);
                    controller.requestBuilder.set(
                            CaptureRequest.CONTROL_AF_TRIGGER,
                            CameraMetadata.CONTROL_AF_TRIGGER_START);
                    controller.captureSession.capture(controller.requestBuilder.build(), null, controller.handler);
                    controller.requestBuilder.set(
                            CaptureRequest.CONTROL_AF_TRIGGER,
                            CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                    controller.captureSession.setRepeatingRequest(controller.requestBuilder.build(), null, controller.handler);
                } catch (Exception ignored) {
                    // 对焦触发失败时忽略。
                }
                return;
            }
            case 2: {
                CameraSession controller = this.controller;
                // 已关闭或正在打开时不再启动。
                if (controller.closed || controller.opening) return;
                // Set before any work, so a second open request that arrives while this one is in
                // progress returns at the check above.
                controller.opening = true;
                try {
                    Context ctx = controller.activity;
                    CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
                    // 优先选后置摄像头。
                    String selectedId = null;
                    CameraCharacteristics selectedCharacteristics = null;
                    // Takes the first camera listed, then replaces it with the first back-facing
                    // one and stops. Example: a front camera listed before a back one ends on the
                    // back camera; a device with only a front camera keeps that one.
                    for (String id : manager.getCameraIdList()) {
                        CameraCharacteristics ch = manager.getCameraCharacteristics(id);
                        if (selectedId == null || Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK)
                                .equals(ch.get(CameraCharacteristics.LENS_FACING))) {
                            selectedId = id;
                            selectedCharacteristics = ch;
                            if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK)
                                    .equals(ch.get(CameraCharacteristics.LENS_FACING))) {
                                break;
                            }
                        }
                    }
                    // This and every later throw reach the catch below, which hands control to
                    // fallback.
                    if (selectedId == null || selectedCharacteristics == null) throw new IllegalStateException("CAMERA_UNAVAILABLE");

                    // 探测方向。
                    controller.frontFacing =
                            Integer.valueOf(CameraMetadata.LENS_FACING_FRONT)
                                    .equals(selectedCharacteristics.get(CameraCharacteristics.LENS_FACING));
                    Integer orientation = selectedCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    controller.sensorOrientation = orientation == null ? 0 : orientation;

                    // 查询缩放和对焦能力。
                    controller.activeArea = selectedCharacteristics.get(
                            CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    Float maxZoom = selectedCharacteristics.get(
                            CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                    // Digital zoom is only used when the active array is known, so if either value
                    // is missing the zoom limit stays at 1.
                    controller.maxZoom = (controller.activeArea != null && maxZoom != null)
                            ? maxZoom : 1f;

                    int[] afAvailable = selectedCharacteristics.get(
                            CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    // Starts as OFF, which the focus branch treats as no autofocus; the first
                    // preferred mode the camera lists wins, in the order continuous picture,
                    // continuous video, auto.
                    controller.afMode = CameraMetadata.CONTROL_AF_MODE_OFF;
                    if (afAvailable != null) {
                        int[] preferred = {
                                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                                CameraMetadata.CONTROL_AF_MODE_AUTO
                        };
                        for (int mode : preferred) {
                            for (int available : afAvailable) {
                                if (available == mode) { controller.afMode = mode; break; }
                            }
                            if (controller.afMode != CameraMetadata.CONTROL_AF_MODE_OFF) break;
                        }
                    }

                    // 选择预览尺寸（1080p 优先）。
                    StreamConfigurationMap map =
                            selectedCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null) throw new IllegalStateException("CAMERA_STREAM");
                    Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                    // 还要检查 SurfaceTexture 也支持这个尺寸。
                    Size[] surfaceSizes = map.getOutputSizes(SurfaceTexture.class);
                    if (sizes == null || surfaceSizes == null) throw new IllegalStateException("CAMERA_STREAM");
                    // Keeps only YUV sizes that the SurfaceTexture preview also supports, so one
                    // size can serve both the image reader and the preview.
                    List<Size> compatible = new ArrayList<>();
                    for (Size s : sizes) {
                        for (Size ss : surfaceSizes) {
                            if (s.equals(ss)) { compatible.add(s); break; }
                        }
                    }
                    // Picks the largest common size not above 1920 by 1080. Example: common sizes
                    // 3840x2160, 1920x1080 and 1280x720 give 1920x1080, because the first is too
                    // large and the last has less area.
                    Size readerSize = CameraSession.chooseBestSize(compatible.toArray(new Size[0]), 1920, 1080);
                    controller.previewSize = readerSize;
                    // If no common size fits, the reader and the preview are sized separately.
                    // Each takes the largest size within 1280 by 960, or else the first size
                    // listed; an empty array throws and goes to fallback.
                    if (readerSize == null) {
                        readerSize = CameraSession.chooseBestSize(sizes, 1280, 960);
                        if (readerSize == null) readerSize = sizes[0];
                        // 在 SurfaceTexture 尺寸中也找一个合适的。
                        controller.previewSize = CameraSession.chooseBestSize(surfaceSizes, 1280, 960);
                        if (controller.previewSize == null) controller.previewSize = surfaceSizes[0];
                    }

                    // Queued on the UI thread now that previewSize is set; that branch returns
                    // early if the texture view has not been laid out yet.
                    controller.activity.runOnUiThread(new CameraTask(controller, 3));
                    // The reader holds at most two images at a time, and the listener is called on
                    // the camera handler.
                    controller.imageReader = ImageReader.newInstance(
                            readerSize.getWidth(),
                            readerSize.getHeight(),
                            ImageFormat.YUV_420_888,
                            2);
                    controller.imageReader.setOnImageAvailableListener(
                            new ImageAvailableListener(controller, 1),
                            controller.handler);
                    // The state callback, also on the camera handler, receives the device once it
                    // opens; no capture session is created here.
                    manager.openCamera(selectedId, new CameraStateCallback(controller, 1), controller.handler);
                } catch (Exception e) {
                    // Any failure above, including a SecurityException from openCamera without
                    // camera permission, ends here; fallback closes this session and tells the
                    // host.
                    controller.fallback();
                }
                return;
            }
            default: {
                CameraSession controller = this.controller;
                Size previewSize = controller.previewSize;
                // There is nothing to fit until a preview size is chosen and the view has a
                // non-zero size.
                if (controller.closed || previewSize == null ||
                        controller.textureView.getWidth() == 0 || controller.textureView.getHeight() == 0) return;
                // The display rotation constant counts quarter turns, so multiplying by 90 gives
                // degrees. Example: ROTATION_270, value 3, gives 270.
                int rotation = controller.activity.getWindowManager()
                        .getDefaultDisplay().getRotation() * 90;
                PreviewTransform transform = ScanSupport.computeCameraTransform(
                        previewSize.getWidth(),
                        previewSize.getHeight(),
                        controller.textureView.getWidth(),
                        controller.textureView.getHeight(),
                        controller.sensorOrientation,
                        rotation,
                        controller.frontFacing);
                // Scales about the view centre and then rotates about the same centre, so the
                // preview stays centred; setTransform replaces any earlier matrix.
                Matrix matrix = new Matrix();
                matrix.setScale(transform.scaleX, transform.scaleY,
                        controller.textureView.getWidth() / 2f, controller.textureView.getHeight() / 2f);
                matrix.postRotate(transform.rotation,
                        controller.textureView.getWidth() / 2f, controller.textureView.getHeight() / 2f);
                controller.textureView.setTransform(matrix);
                return;
            }
        }
    }
}
