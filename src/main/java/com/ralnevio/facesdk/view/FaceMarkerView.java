/*
 * Draws a debug overlay. When a face is set, it draws a red dot at the face's mapped center, a red
 * box around its mapped bounds and a yellow dot at the oval center. setFace may be called from any
 * thread: the field is volatile and postInvalidate schedules the redraw. The oval is computed only
 * by setOvalRatio, so that must run before a face is drawn.
 */
package com.ralnevio.facesdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.vision.face.Face;

final class FaceMarkerView extends BaseOverlayView {
    private Paint boxPaint;
    private volatile Face face;
    private Paint facePaint;
    private Paint ovalPaint;

    public FaceMarkerView(Context context) {
        super(context);
        initPaints();
    }

    @Override
    protected void initPaints() {
        facePaint = new Paint();
        facePaint.setColor(Color.RED);
        ovalPaint = new Paint();
        ovalPaint.setColor(Color.YELLOW);
        boxPaint = new Paint();
        boxPaint.setColor(Color.RED);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(5.0f);
    }

    public void setFace(Face face) {
        this.face = face;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reads the volatile field once, so a concurrent setFace cannot swap the face between the
        // null check and its use.
        Face current = face;
        if (current != null) {
            Rect rect = mapFaceBounds(current);
            canvas.drawCircle(rect.centerX(), rect.centerY(), 10.0f, facePaint);
            canvas.drawCircle(ovalRect.centerX(), ovalRect.centerY(), 10.0f, ovalPaint);
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, boxPaint);
        }
    }
}
