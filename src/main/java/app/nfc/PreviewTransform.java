/*
 * Scale and rotation that fit a camera buffer into its TextureView, as computed by
 * ScanSupport.computeCameraTransform.
 */
package app.nfc;

public final class PreviewTransform {
    public final float scaleX;
    public final float scaleY;
    public final float rotation;

    public PreviewTransform(float scaleX, float scaleY, float rotation) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotation = rotation;
    }
}
