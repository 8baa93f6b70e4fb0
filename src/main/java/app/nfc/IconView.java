/*
 * Draws one of a fixed set of stroke icons, chosen by name at construction, in a 24 by 24 unit
 * design space. onDraw scales that space evenly to the view's smaller side and centres it. It then
 * sets up one shared stroke paint and draws the icon from circles, rounded rectangles, a Bezier
 * path or straight-segment outlines built by drawPolyline. Any name it does not recognise falls
 * back to a plain circle.
 */
package app.nfc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import io.lanlenix.mirror.MainActivity;

public final class IconView extends View {
    /**
     * Reused for every shape; onDraw resets colour, style, width, cap and join on each pass, so
     * all icons share the same rounded outline look.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final String iconName;
    public final int iconColor;

    public IconView(MainActivity context, String iconName, int iconColor) {
        super(context);
        this.iconName = iconName;
        this.iconColor = iconColor;
        // Marked as not important for accessibility, so screen readers skip the view.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paired with the restore at the end so the translate and scale below do not carry over
        // into later drawing on the same canvas.
        canvas.save();
        // Example: a 48 by 96 view gives scale 2, so the icon spans 48 pixels and the translation
        // is (0, 24), which centres it vertically.
        float scale = Math.min(getWidth(), getHeight()) / 24f;
        canvas.translate((getWidth() - 24f * scale) / 2f, (getHeight() - 24f * scale) / 2f);
        canvas.scale(scale, scale);
        strokePaint.setColor(iconColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The width is in icon units, so the line thickens as the view grows; at scale 2 it is 3.4
        // pixels.
        strokePaint.setStrokeWidth(1.7f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        switch (iconName) {
            case "shield":
                drawPolyline(canvas, 12, 3, 20, 6, 19, 14, 16, 19, 12, 22, 8, 19, 5, 14, 4, 6, 12, 3);
                drawPolyline(canvas, 8, 12, 11, 15, 16, 9);
                break;
            case "system":
                canvas.drawRoundRect(3, 4, 21, 17, 2, 2, strokePaint);
                drawPolyline(canvas, 9, 21, 15, 21);
                drawPolyline(canvas, 12, 17, 12, 21);
                drawPolyline(canvas, 12, 5, 12, 16);
                break;
            case "qr":
                int[][] markers = {{3, 3}, {15, 3}, {3, 15}};
                for (int[] marker : markers) {
                    canvas.drawRoundRect(marker[0], marker[1], marker[0] + 6, marker[1] + 6, 1, 1, strokePaint);
                }
                drawPolyline(canvas, 15, 15, 18, 15, 18, 18, 21, 18, 21, 21, 15, 21, 15, 18);
                break;
            case "sun":
                canvas.drawCircle(12, 12, 4, strokePaint);
                // Eight rays at 45 degree steps, each running from radius 7 to radius 9, which
                // leaves a gap outside the radius 4 circle.
                for (int index = 0; index < 8; index++) {
                    double angle = index * Math.PI / 4;
                    canvas.drawLine(12 + (float) Math.cos(angle) * 7, 12 + (float) Math.sin(angle) * 7,
                            12 + (float) Math.cos(angle) * 9, 12 + (float) Math.sin(angle) * 9, strokePaint);
                }
                break;
            case "file":
                drawPolyline(canvas, 6, 3, 14, 3, 19, 8, 19, 21, 6, 21, 6, 3);
                drawPolyline(canvas, 14, 3, 14, 8, 19, 8);
                drawPolyline(canvas, 9, 14, 12, 17, 16, 12);
                break;
            case "info":
                canvas.drawCircle(12, 12, 9, strokePaint);
                drawPolyline(canvas, 12, 11, 12, 17);
                canvas.drawPoint(12, 7, strokePaint);
                break;
            case "moon":
                Path moon = new Path();
                moon.moveTo(18, 18);
                moon.cubicTo(5, 24, 0, 8, 11, 3);
                moon.cubicTo(7, 12, 13, 19, 18, 18);
                canvas.drawPath(moon, strokePaint);
                break;
            case "check":
                drawPolyline(canvas, 5, 12, 10, 17, 20, 6);
                break;
            case "focus":
                drawPolyline(canvas, 3, 8, 3, 3, 8, 3);
                drawPolyline(canvas, 16, 3, 21, 3, 21, 8);
                drawPolyline(canvas, 21, 16, 21, 21, 16, 21);
                drawPolyline(canvas, 8, 21, 3, 21, 3, 16);
                canvas.drawCircle(12, 12, 3, strokePaint);
                break;
            case "swipe":
                canvas.drawRoundRect(5, 2, 19, 22, 3, 3, strokePaint);
                canvas.drawLine(9, 5, 15, 5, strokePaint);
                drawPolyline(canvas, 12, 8, 12, 17);
                drawPolyline(canvas, 9, 14, 12, 17, 15, 14);
                break;
            case "chevron":
                drawPolyline(canvas, 9, 5, 16, 12, 9, 19);
                break;
            case "bluetooth":
                drawPolyline(canvas, 6, 6, 17, 16, 12, 21, 12, 3, 17, 8, 6, 18);
                break;
            // An unknown name still draws something visible rather than leaving the view blank.
            default:
                canvas.drawCircle(12, 12, 8, strokePaint);
                break;
        }
        canvas.restore();
    }

    /**
     * Points are x,y pairs in icon units: the first pair starts the path and each later pair adds
     * a straight segment, so at least one full pair is needed. Example: 5,12, 10,17, 20,6 draws
     * the two strokes of the check mark.
     */
    public final void drawPolyline(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int index = 2; index < points.length; index += 2) {
            path.lineTo(points[index], points[index + 1]);
        }
        canvas.drawPath(path, strokePaint);
    }
}
