/*
 * Stand-in for the phone's back camera as the two QR scanners (CameraSession, CameraController)
 * see it. Robolectric's shadows do the camera work: ShadowCameraManager lists and opens the
 * camera, ShadowCameraDeviceImpl and ShadowCameraCaptureSessionImpl configure the session, and
 * ShadowImageReader's surface tells the reader's listener that a frame arrived. This adds only
 * what no shadow does:
 *  - install(): a back camera with the characteristics CameraTask / PolicyCameraTask read (640x480
 *    YUV and preview size, sensor at 90 degrees, 4x digital zoom, autofocus, one metering region);
 *  - surfaceReady(): the SurfaceTexture that a laid-out TextureView gets from a real window;
 *  - show(): the frame source. It draws the QR code that ZXing makes from a text on a light frame
 *    of the reader's size, posts the frame through the reader's surface, and Frame hands its luma
 *    to the acquired image as plane 0 of YUV_420_888 (the chroma planes are not read).
 * A test that shows frames runs with @Config(shadows = QrCamera.Frame.class). Each frame comes
 * 250 ms after the previous one, as the scanners decode at most one frame every 200 ms.
 */
package io.lanlenix.mirror;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static org.robolectric.Shadows.shadowOf;

public final class QrCamera {
    /** Luma of the frames posted and not yet taken by an image, oldest first. */
    static final ArrayDeque<byte[]> frames = new ArrayDeque<>();

    /** Adds the back camera "0" to the camera service. */
    public static void install() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        Size size = new Size(640, 480);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size).build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
        frames.clear();
    }

    /** Gives the view its surface texture and tells the view's listener, as layout in a window does. */
    public static void surfaceReady(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
    }

    /** Posts one frame showing the QR code of text; the reader's listener runs on its handler. */
    public static void show(ImageReader reader, String text) throws Exception {
        frames.add(luma(text, reader.getWidth(), reader.getHeight()));
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        Surface surface = reader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    /** The luma of a width x height frame: the QR code of text, dark 30 on light 220, centred. */
    public static byte[] luma(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 4));
        int scale = Math.max(1, Math.min(width, height) * 9 / 10 / code.getWidth());
        int left = (width - code.getWidth() * scale) / 2;
        int top = (height - code.getHeight() * scale) / 2;
        byte[] luma = new byte[width * height];
        Arrays.fill(luma, (byte) 220);
        for (int y = 0; y < code.getHeight() * scale; y++) {
            for (int x = 0; x < code.getWidth() * scale; x++) {
                if (code.get(x / scale, y / scale)) luma[(top + y) * width + left + x] = 30;
            }
        }
        return luma;
    }

    /** The image a reader hands out: plane 0 is the luma of the oldest frame posted. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        private Image.Plane[] planes;

        @Implementation
        protected Image.Plane[] getPlanes() {
            if (planes == null) {
                ByteBuffer buffer = ByteBuffer.wrap(frames.remove());
                int rowStride = getWidth();
                planes = new Image.Plane[]{new Image.Plane() {
                    @Override
                    public int getRowStride() {
                        return rowStride;
                    }

                    @Override
                    public int getPixelStride() {
                        return 1;
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return buffer;
                    }
                }};
            }
            return planes;
        }
    }
}
