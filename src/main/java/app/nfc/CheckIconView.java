/*
 * Draws a round badge of two concentric circles with a tick or a cross, in one color. The figure
 * is defined on a 48 by 48 grid and scaled to fit the view. The view is excluded from
 * accessibility (IMPORTANT_FOR_ACCESSIBILITY_NO).
 */
package app.nfc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import io.lanlenix.mirror.PolicyCompareActivity;

public final class CheckIconView
extends View {
    /**
     * This one anti-aliased paint is reconfigured on every draw.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final boolean checked;
    public final int color;

    public CheckIconView(PolicyCompareActivity activity, boolean checked, int color) {
        super(activity);
        this.checked = checked;
        this.color = color;
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn on a 48x48 grid, scaled and centred in the view
        float scale = Math.min(this.getWidth(), this.getHeight()) / 48.0f;
        canvas.save();
        float left = (this.getWidth() - scale * 48.0f) / 2.0f;
        float top = (this.getHeight() - scale * 48.0f) / 2.0f;
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.4f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawCircle(24.0f, 24.0f, 20.0f, paint);
        // Stroke widths are in grid units, so they grow with the scale applied above.
        paint.setStrokeWidth(1.0f);
        canvas.drawCircle(24.0f, 24.0f, 16.5f, paint);
        paint.setStrokeWidth(3.4f);
        Path path = new Path();
        if (this.checked) {
            path.moveTo(14.0f, 24.0f);
            path.lineTo(21.0f, 31.0f);
            path.lineTo(34.0f, 17.0f);
        } else {
            path.moveTo(17.0f, 17.0f);
            path.lineTo(31.0f, 31.0f);
            path.moveTo(31.0f, 17.0f);
            path.lineTo(17.0f, 31.0f);
        }
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
