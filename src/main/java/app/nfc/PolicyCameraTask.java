/*
 * CameraTask's twin for the policy scanner's CameraController, chosen by code. Code 0 restarts
 * autofocus, code 1 releases every camera resource and ends the camera thread (or leaves that to
 * the state callback of an open still in flight), code 2 opens the camera on the camera handler
 * (back camera first; facing, orientation, zoom, autofocus mode and metering region counts; one
 * YUV size up to 1920x1080 that the preview also supports) and hands any failure to
 * reportFailure, and any other code fits the TextureView transform on the UI thread.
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
import java.util.Arrays;
import java.util.List;

public final class PolicyCameraTask implements Runnable {
    public final CameraController controller;
    public final int code;

    public PolicyCameraTask(CameraController controller, int code) {
        this.controller = controller;
        this.code = code;
    }

    @Override
    public final void run() {
        CameraController c = controller;
        switch (code) {
            case 0:
                // Autofocus triggers mean nothing when the focus mode is OFF, and before
                // configuration or after case 1 the builder and session are null, so each of these
                // cases returns without sending.
                if (c.closed || c.requestBuilder == null || c.session == null
                        || c.focusMode == CameraMetadata.CONTROL_AF_MODE_OFF) return;
                try {
                    // Cancel, then start, then back to idle for the repeating preview.
                    c.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                    // Each trigger goes out as a one-shot capture with no callback, on the camera
                    // handler, so it does not replace the repeating preview.
                    c.session.capture(c.requestBuilder.build(), null, c.handler);
                    c.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                    c.session.capture(c.requestBuilder.build(), null, c.handler);
                    c.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                    // The repeating request is rebuilt with IDLE so that no trigger is left set on
                    // the request that repeats every frame.
                    c.session.setRepeatingRequest(c.requestBuilder.build(), null, c.handler);
                } catch (Exception ignored) {
                    // A failed focus trigger is ignored.
                }
                return;
            case 1:
                // An open still in flight keeps the thread for its state callback, as in CameraTask.
                boolean openPending = c.started && c.device == null;
                if (c.session != null) c.session.close();
                if (c.device != null) c.device.close();
                if (c.imageReader != null) c.imageReader.close();
                if (c.previewSurface != null) c.previewSurface.release();
                // Clearing these makes case 0 and a later zoom find null fields and return without
                // touching closed objects.
                c.session = null;
                c.device = null;
                c.imageReader = null;
                c.previewSurface = null;
                c.requestBuilder = null;
                // quitSafely lets messages already due on the camera thread run first. While an
                // open is pending the thread stays up so that callback can still arrive.
                if (!openPending) c.handlerThread.quitSafely();
                return;
            case 2:
                // started makes a second surface-available event a no-op, and a closed controller
                // never opens.
                if (c.closed || c.started) return;
                c.started = true;
                try {
                    CameraManager manager = (CameraManager) c.activity.getSystemService(Context.CAMERA_SERVICE);
                    String cameraId = null;
                    CameraCharacteristics chosen = null;
                    // The first id is taken as a fallback and replaced by the first back-facing
                    // one, which ends the search. For example, with ids A (front) and B (back), B
                    // wins; with only A, A is used.
                    for (String id : manager.getCameraIdList()) {
                        CameraCharacteristics ch = manager.getCameraCharacteristics(id);
                        boolean back = Integer.valueOf(CameraMetadata.LENS_FACING_BACK).equals(ch.get(CameraCharacteristics.LENS_FACING));
                        if (cameraId == null || back) {
                            cameraId = id;
                            chosen = ch;
                            if (back) break;
                        }
                    }
                    // An empty id list ends here, and the catch below reports it.
                    if (cameraId == null) throw new IllegalStateException("CAMERA_UNAVAILABLE");
                    c.frontFacing = Integer.valueOf(CameraMetadata.LENS_FACING_FRONT).equals(chosen.get(CameraCharacteristics.LENS_FACING));
                    Integer orientation = chosen.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    c.sensorOrientation = orientation == null ? 0 : orientation;
                    c.activeArea = chosen.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    Float maxZoom = chosen.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                    // Without an active array no crop region can be computed, so the zoom limit
                    // falls back to 1.
                    c.maxZoom = c.activeArea != null && maxZoom != null ? maxZoom : 1f;
                    Integer afRegions = chosen.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                    Integer aeRegions = chosen.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
                    c.afRegionCount = afRegions == null ? 0 : afRegions;
                    c.aeRegionCount = aeRegions == null ? 0 : aeRegions;
                    int[] afModes = chosen.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    c.focusMode = CameraMetadata.CONTROL_AF_MODE_OFF;
                    // The outer loop runs in preference order and a mode is set only while focus
                    // is still OFF, so the first preferred mode the camera lists wins. With {AUTO,
                    // CONTINUOUS_VIDEO}, CONTINUOUS_VIDEO is chosen; with a null list, OFF stays.
                    int[] preferred = {CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, CameraMetadata.CONTROL_AF_MODE_AUTO};
                    for (int mode : preferred) {
                        for (int available : afModes == null ? new int[0] : afModes) {
                            if (available == mode && c.focusMode == CameraMetadata.CONTROL_AF_MODE_OFF) c.focusMode = mode;
                        }
                    }
                    StreamConfigurationMap map = chosen.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null) throw new IllegalStateException("CAMERA_STREAM");
                    Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                    Size[] surfaceSizes = map.getOutputSizes(SurfaceTexture.class);
                    if (sizes == null || surfaceSizes == null) throw new IllegalStateException("CAMERA_STREAM");
                    // Size.equals compares width and height, so this keeps the YUV sizes that the
                    // preview surface also offers, in their YUV order.
                    List<Size> common = new ArrayList<>(Arrays.asList(sizes));
                    common.retainAll(Arrays.asList(surfaceSizes));
                    Size readerSize = CameraController.chooseSize(common.toArray(new Size[0]), 1920, 1080);
                    // When a common size is found, the reader and the preview share one size.
                    c.previewSize = readerSize;
                    if (readerSize == null) {
                        // With no common size, each stream is chosen on its own under 1280x960 and
                        // otherwise takes its first listed size. An empty array throws here and
                        // ends in reportFailure.
                        readerSize = CameraController.chooseSize(sizes, 1280, 960);
                        if (readerSize == null) readerSize = sizes[0];
                        Size previewSize = CameraController.chooseSize(surfaceSizes, 1280, 960);
                        c.previewSize = previewSize == null ? surfaceSizes[0] : previewSize;
                    }
                    // previewSize is set by now, so the transform posted to the UI thread can use
                    // it.
                    c.activity.runOnUiThread(new PolicyCameraTask(c, 3));
                    // At most two images can be acquired from this reader at once.
                    c.imageReader = ImageReader.newInstance(readerSize.getWidth(), readerSize.getHeight(), ImageFormat.YUV_420_888, 2);
                    c.imageReader.setOnImageAvailableListener(new ImageAvailableListener(c, 0), c.handler);
                    // The reader exists before the open so the state callback can add its surface.
                    // If camera permission is missing, openCamera throws SecurityException, which
                    // the catch below reports.
                    manager.openCamera(cameraId, new CameraStateCallback(c, 0), c.handler);
                } catch (Exception e) {
                    c.reportFailure();
                }
                return;
            default: {
                Size previewSize = c.previewSize;
                int width = c.textureView.getWidth();
                int height = c.textureView.getHeight();
                // Before layout the view is 0x0, so fitting waits for a size change or a later
                // call.
                if (c.closed || previewSize == null || width == 0 || height == 0) return;
                // getRotation returns a quarter-turn count, so ROTATION_90 (value 1) becomes 90
                // degrees.
                int rotation = c.activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
                PreviewTransform transform = ScanSupport.computeCameraTransform(previewSize.getWidth(),
                        previewSize.getHeight(), width, height, c.sensorOrientation, rotation, c.frontFacing);
                Matrix matrix = new Matrix();
                // The scale is applied about the view centre and the rotation comes after it, also
                // about the centre, so the buffer stays centred in the view.
                matrix.setScale(transform.scaleX, transform.scaleY, width / 2f, height / 2f);
                matrix.postRotate(transform.rotation, width / 2f, height / 2f);
                c.textureView.setTransform(matrix);
            }
        }
    }
}
