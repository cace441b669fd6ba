/*
 * Stacks a shaded mask with an oval cutout and a debug face marker in one frame, and grades
 * detected faces against that oval. Geometry, oval ratio and image-to-screen mapping are forwarded
 * to both overlays, which keep their own copies. classifyFace and the oval getters read the mask's
 * oval, so setOvalGeometry must have run before them. Shade color comes from theme attributes
 * unless light mode is on, and the transparent-background flag decides whether that color's alpha
 * is kept.
 */
package com.ralnevio.facesdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.vision.face.Face;
import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.FaceSdkColor;
import com.ralnevio.facesdk.FaceSdkAttr;
import com.ralnevio.facesdk.StringIds;

/**
 * <p>
 * View for displaying face in face detection
 */

public final class FaceAreaView extends FrameLayout {
    protected MaskOverlayView maskView;
    protected FaceMarkerView markerView;

    private boolean lightModeEnabled;

    private int dimColor;
    private int brightColor;

    private boolean backgroundOverlayTransparent;

    public FaceAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(context);
        buildLayout();
    }

    private void readStyleAttributes(Context context) {
        // Theme colors fall back to a translucent dark shade and a near-opaque light shade when
        // the style does not set them. Recycling in finally releases the TypedArray even if
        // reading fails.
        TypedArray styled = context.getTheme().obtainStyledAttributes(StringIds.faceAreaViewStyle, FaceSdkAttr.faceAreaView);
        try {
            dimColor = styled.getColor(FaceSdkAttr.faceAreaViewDimColor, Color.parseColor("#A6000000"));
            brightColor = styled.getColor(FaceSdkAttr.faceAreaViewBrightColor, Color.parseColor("#F0FFFFFF"));
        } finally {
            styled.recycle();
        }
    }

    private void buildLayout() {
        ViewGroup container = new ConstraintLayout(getContext());
        ViewGroup.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
        );
        container.setLayoutParams(params);

        maskView = new MaskOverlayView(getContext());
        markerView = new FaceMarkerView(getContext());

        LayoutParams overlayParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        maskView.setLayoutParams(overlayParams);
        markerView.setLayoutParams(overlayParams);

        // The marker is added after the mask, so it draws on top of the shading.
        container.addView(maskView);
        container.addView(markerView);
        addView(container);
    }

    // Returns 0 if the face is too large, 1 if too small, 4 if off-center, 2 if it fits the oval
    public int classifyFace(Face face, float minRatio, float maxRatio) {
        Rect mapped = maskView.mapFaceBounds(face);
        // Width and height are in view pixels after mapping, the same units as the oval.
        int faceHeight = mapped.bottom - mapped.top;
        int faceWidth = mapped.right - mapped.left;

        int result;

        Log.debug("Face height: " + faceHeight);
        Log.debug("Oval height: " + maskView.ovalRect.height());
        Log.debug("Face width: " + faceWidth);
        Log.debug("Oval width: " + maskView.ovalRect.width());

        // Size is judged on height alone. Only a face whose height ratio lies in (minRatio,
        // maxRatio] is checked for centering.
        if ((float) faceHeight / maskView.ovalRect.height() > maxRatio) {
            result = 0;
        } else if ((float) faceHeight / maskView.ovalRect.height() <= minRatio) {
            result = 1;
            Log.debug("Too small: " + ((float) faceHeight / maskView.ovalRect.height()));
        } else {
            Log.debug("===SIZE OK===");
            Log.debug("Face center x: " + mapped.centerX());
            Log.debug("Face center y: " + mapped.centerY());
            Log.debug("Frame center x: " + maskView.ovalRect.centerX());
            Log.debug("Frame center y: " + maskView.ovalRect.centerY());
            Log.debug("=============");

            float deviationX = Math.abs(mapped.centerX() - maskView.ovalRect.centerX());
            float deviationY = Math.abs(mapped.centerY() - maskView.ovalRect.centerY());

            // Offsets are percentages of the oval size. Example: an oval of 648x997 and a face
            // offset of 30 px across and 80 px down give 4.6% and 8.0%, so the 7% limit fails on y
            // and the result is 4.
            float xPercent = deviationX / (maskView.ovalRect.width()) * 100;
            float yPercent = deviationY / maskView.ovalRect.height() * 100;

            if (xPercent > 7 || yPercent > 7) {
                result = 4;
            } else {
                result = 2;
            }
        }

        return result;
    }

    public void enableLightMode() {
        lightModeEnabled = true;
    }

    public void setOvalGeometry(int imageWidth, int imageHeight, int displayWidth, int displayHeight, int mirrorState, float viewAngle, float focalLength) {
        maskView.updateGeometry(imageWidth, imageHeight, displayWidth, displayHeight, mirrorState, viewAngle, focalLength);
        // Only the mask recomputes its oval on a geometry update; the marker just takes the new
        // mapping.
        markerView.updateGeometry(imageWidth, imageHeight, displayWidth, displayHeight, mirrorState, viewAngle, focalLength);
    }

    public void setFace(Face face) {
        markerView.setFace(face);
    }

    public float getOvalHeight() {
        // Divides out the vertical scale to give the oval height in camera-image pixels, for
        // example 997 / 2.25 is about 443.
        return maskView.ovalRect.height() / maskView.scaleY;
    }

    public RectF getOvalRectF() {
        // Returns a copy so callers cannot move the mask's own oval.
        return new RectF(maskView.ovalRect);
    }

    /**
     * Method to set background overlay transparent.
     *
     * @param isTransparent Enable or disable showing background
     */
    public void setBackgroundOverlayTransparent(boolean isTransparent) {
        this.backgroundOverlayTransparent = isTransparent;
    }

    /**
     * @param isCorrectPosition - true if face position is correct or false
     */
    public void setFaceIntoFrame(boolean isCorrectPosition) {
        int color = isCorrectPosition
                ? getResources().getColor(FaceSdkColor.ovalInFrame)
                : getResources().getColor(FaceSdkColor.ovalDefault);
        maskView.setOutlineColor(color);
    }

    public void setFaceViewVisibility(int visibility) {
        markerView.setVisibility(visibility);
    }

    public void setLightState(boolean brightState) {
        int shade;
        // Light mode ignores the themed colors and uses fixed dark and light shades.
        if (lightModeEnabled) {
            String hex = brightState ? "#F0FFFFFF" : "#A6000000";
            shade = Color.parseColor(hex);
        } else {
            shade = brightState ? brightColor : dimColor;
        }
        // Unless the background is marked transparent, the mask forces the shade fully opaque.
        maskView.setShadeColor(shade, backgroundOverlayTransparent);
    }

    public void setOvalMultiplier(float multiplier) {
        maskView.setOvalRatio(multiplier);
        markerView.setOvalRatio(multiplier);
    }
}
