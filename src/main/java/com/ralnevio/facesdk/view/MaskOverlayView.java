/*
 * Paints the shaded guidance overlay: everything outside the oval's halo is filled with the shade
 * color, and the oval gets a thick outline. The oval is computed at construction and again on
 * every geometry update. The owning view sets the outline and shade colors, and each change
 * triggers a redraw.
 */
package com.ralnevio.facesdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.ralnevio.facesdk.FaceSdkColor;

/**
 * Renders a transparent oval "hole" in a shaded overlay for face guidance
 */
final class MaskOverlayView extends BaseOverlayView {
    private Paint outlinePaint;
    private Paint clearPaint;
    private Paint shadePaint;
    private final Path maskPath = new Path();

    public MaskOverlayView(Context context) {
        super(context);
        initPaints();
    }

    @Override
    public void updateGeometry(int imageWidth, int imageHeight, int displayWidth, int displayHeight, int mirrorState, float viewAngle, float focalLength) {
        super.updateGeometry(imageWidth, imageHeight, displayWidth, displayHeight, mirrorState, viewAngle, focalLength);
        updateOvalRects();
        invalidate();
    }

    @Override
    protected void initPaints() {
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);

        shadePaint = new Paint();
        shadePaint.setColor(Color.BLACK);

        outlinePaint = new Paint();
        outlinePaint.setColor(getResources().getColor(FaceSdkColor.ovalDefault));
        // A 20 px stroke centered on the oval edge reaches 10 px outward, exactly the halo margin,
        // so the shade meets the outline with no gap.
        outlinePaint.setStrokeWidth(20f);
        outlinePaint.setStyle(Paint.Style.STROKE);

        updateOvalRects();
    }

    void setOutlineColor(int color) {
        outlinePaint.setColor(color);
        invalidate();
    }

    void setShadeColor(int color, boolean applyAlpha) {
        shadePaint.setColor(color);
        if (!applyAlpha) {
            // Forcing alpha to 0xFF drops the color's own translucency.
            shadePaint.setAlpha(0xFF);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        maskPath.reset();
        maskPath.addOval(haloRect, Path.Direction.CW);
        // Inverse fill turns the halo oval into the region outside it, so clipping to the path
        // limits the shade fill to that region.
        maskPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        canvas.drawOval(ovalRect, outlinePaint);
        canvas.drawOval(ovalRect, clearPaint);
        canvas.drawPath(maskPath, clearPaint);
        canvas.clipPath(maskPath);
        canvas.drawColor(shadePaint.getColor());
    }
}
