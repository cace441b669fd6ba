/*
 * Maps face bounds from camera-image coordinates into this view's pixels and derives the guidance
 * oval from the visible area. updateGeometry must run first: it stores the mirror flag and display
 * size and sets the image-to-screen scale, which mapFaceBounds and updateOvalRects both read. The
 * visible area is the smaller of the view and display size on each axis. Any surplus view space is
 * split evenly as a margin, so the oval and the faces are centered together.
 */
package com.ralnevio.facesdk.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.vision.face.Face;

abstract class BaseOverlayView extends View {
    protected RectF ovalRect;
    protected RectF haloRect;
    protected float scaleX = 1f;
    protected float scaleY = 1f;
    protected int mirrored = 1;
    protected int referenceWidth;
    protected int referenceHeight;
    private float ovalRatio = 0.60f;

    public BaseOverlayView(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Works on the face center, then rebuilds the box around it. Example: a 480x640 image on a
     * 1080x1440 display in a 1080x1920 view gives scale 2.25. A mirrored face at x 140, y 200,
     * sized 200x240, maps to center (540, 960) and rect (315, 690, 765, 1230).
     */
    protected Rect mapFaceBounds(Face face) {
        float centerX = face.getPosition().x + face.getWidth() / 2.0f;
        // With mirrored == 1 the x axis is flipped across the visible width, as for a front camera
        // preview.
        centerX = (mirrored == 1) ? Math.min(getWidth(), referenceWidth) - centerX * scaleX : centerX * scaleX;
        centerX += (getWidth() > referenceWidth) ? (getWidth() - referenceWidth) / 2 : 0;

        float centerY = face.getPosition().y + face.getHeight() / 2.0f;
        centerY = centerY * scaleY;
        centerY += (getHeight() > referenceHeight) ? (getHeight() - referenceHeight) / 2 : 0;

        float verticalHalf = face.getHeight() * 0.5f * scaleY;
        float horizontalHalf = face.getWidth() * 0.5f * scaleX;

        return new Rect(
                (int) (centerX - horizontalHalf),
                (int) (centerY - verticalHalf),
                (int) (centerX + horizontalHalf),
                (int) (centerY + verticalHalf)
        );
    }

    protected void updateOvalRects() {
        float multiplier = ovalRatio;

        int visibleWidth = getWidth() <= referenceWidth ? getWidth() : referenceWidth;
        int visibleHeight = getHeight() <= referenceHeight ? getHeight() : referenceHeight;

        float width, height;
        float aspectRatio = 0.65f;

        // Sides are 0.65 apart, the oval upright. Portrait example: visible 1000x1600 at ratio 0.6
        // gives width 600 and height about 923. Either side is clamped to the visible area.
        if (visibleHeight < visibleWidth) {
            height = visibleHeight * multiplier;
            width = height * aspectRatio;
            if (width > visibleWidth) {
                width = visibleWidth;
            }
        } else {
            width = multiplier * visibleWidth;
            height = width / aspectRatio;
            if (height > visibleHeight) {
                height = visibleHeight;
            }
        }

        // Adds half of any surplus view size to center the oval. With view 1080x1920, display
        // 1080x1440 and ratio 0.6, the 648x997 oval gets top about 461 and left 216.
        float top = (visibleHeight - height + Math.max(0, getHeight() - referenceHeight)) / 2.0f;
        float left = (visibleWidth - width + Math.max(0, getWidth() - referenceWidth)) / 2.0f;

        ovalRect = new RectF(left, top, left + width, top + height);
        float halo = 10;
        haloRect = new RectF(left - halo, top - halo, left + width + halo, top + height + halo);
    }

    public void setOvalRatio(float ratio) {
        this.ovalRatio = ratio;
        updateOvalRects();
    }

    protected abstract void initPaints();

    // Map geometry and orientation to screen space
    public void updateGeometry(int imageWidth, int imageHeight, int displayWidth, int displayHeight, int mirrorState, float viewAngle, float focalLength) {
        mirrored = mirrorState;
        referenceWidth = displayWidth;
        referenceHeight = displayHeight;
        int screenW = getWidth() <= referenceWidth ? getWidth() : referenceWidth;
        int screenH = getHeight() <= referenceHeight ? getHeight() : referenceHeight;

        // A zero image size leaves the previous scale in place, which avoids dividing by zero.
        if (imageWidth != 0 && imageHeight != 0) {
            scaleX = (float) screenW / (float) imageWidth;
            scaleY = (float) screenH / (float) imageHeight;
        }
    }
}
