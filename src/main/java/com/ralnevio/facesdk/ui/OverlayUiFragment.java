/*
 * Concrete help overlay on the result layout. Its finder overrides look up the action, nav, flash
 * and hint views and also store them in this class's own fields for styling. On a flash state
 * change, onStateChanged recolours the three buttons black with flash on and white otherwise, and
 * switches the hint's background and text colour. setFlash also swaps the flash button icon, and
 * onFaceRect moves a guideline so the hint follows the detected face.
 */
package com.ralnevio.facesdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import com.ralnevio.facesdk.FaceSdkColor;
import com.ralnevio.facesdk.LayoutIds;
import com.ralnevio.facesdk.ResourceIds;
import com.ralnevio.facesdk.ViewIds;

public class OverlayUiFragment extends HelpUiFragment {
    private View clickTarget;
    /**
     * These hide the same-named private fields in HelpUiFragment. Each finder stores its result
     * here before returning it, so both copies point to the same view.
     */
    private View helpButton;
    private TextView hintText;
    private View navButton;

    @Override
    protected int getLayoutId() {
        return LayoutIds.resultView;
    }

    @Override
    protected View findClickTarget(View v) {
        clickTarget = v.findViewById(ViewIds.actionButton);
        return clickTarget;
    }

    @Override
    protected View findNavView(View v) {
        navButton = v.findViewById(ViewIds.navButton);
        return navButton;
    }

    @Override
    protected View findHelpView(View v) {
        helpButton = v.findViewById(ViewIds.flashButton);
        return helpButton;
    }

    @Override
    protected TextView findHintView(View v) {
        hintText = v.findViewById(ViewIds.hintText);
        return hintText;
    }

    /**
     * Picks the icon from flashOn and changes it only when the help view is an ImageButton.
     */
    protected void updateHelpIcon(boolean flashOn) {
        if (helpButton == null) {
            return;
        }

        if (helpButton instanceof ImageButton) {
            ((ImageButton) helpButton).setImageDrawable(
                    getResources().getDrawable(flashOn ? ResourceIds.overlayHint : ResourceIds.overlayBackdrop));
        }
    }

    /**
     * SRC_ATOP paints the colour only where the button image is opaque, keeping its shape.
     */
    protected void tintNavButton(int value) {
        if (navButton == null) {
            return;
        }

        if (navButton instanceof ImageButton) {
            ((ImageButton) navButton)
                    .setColorFilter(value, PorterDuff.Mode.SRC_ATOP);
        }
    }

    protected void tintClickTarget(int value) {
        if (clickTarget == null) {
            return;
        }

        if (clickTarget instanceof ImageButton) {
            ((ImageButton) clickTarget)
                    .setColorFilter(value, PorterDuff.Mode.SRC_ATOP);
        }
    }

    protected void tintHelpButton(int value) {
        if (helpButton == null) {
            return;
        }

        if (helpButton instanceof ImageButton) {
            ((ImageButton) helpButton)
                    .setColorFilter(value, PorterDuff.Mode.SRC_ATOP);
        }
    }

    protected void setHintTextColor(int value) {
        if (hintText == null) {
            return;
        }

        hintText.setTextColor(value);
    }

    protected void setHintBackground(Drawable background) {
        if (hintText == null) {
            return;
        }

        hintText.setBackground(background);
    }


    // region Updates

    @Override
    public void onFaceRect(RectF rect) {
        View currentView = getView();
        if (currentView == null) {
            return;
        }

        // Places the hint 20% of the face height below the face's top, with the top truncated to
        // int first. For example, a rect from 100 to 400 gives 100 + 60 = 160.
        int hintTop = (int) ((int) rect.top + rect.height() * 0.2);

        Guideline guideline = currentView.findViewById(ViewIds.hintGuideline);
        // Layouts without this guideline leave the hint where it is.
        if (guideline == null) {
            return;
        }

        guideline.setGuidelineBegin(hintTop);
    }

    @Override
    public void setFlash(boolean on) {
        super.setFlash(on);
        // The icon follows the requested value, even when no listener was there to apply it.
        updateHelpIcon(on);
    }

    @Override
    public void onStateChanged(boolean flashOn) {
        // Reached through setBrightness, which passes the listener's current flash state.
        int colorTint = pickTint(flashOn);

        tintClickTarget(colorTint);
        tintNavButton(colorTint);
        tintHelpButton(colorTint);
        applyTheme(flashOn);
    }

    protected int pickTint(boolean flashOn) {
        return flashOn ? Color.BLACK : Color.WHITE;
    }

    /**
     * Flash on uses overlayFrame and flash off uses overlayLabel.
     */
    protected Drawable loadThemeDrawable(Context context, boolean on) {
        int resourceId = on ?
                ResourceIds.overlayFrame :
                ResourceIds.overlayLabel;

        return ContextCompat.getDrawable(context, resourceId);
    }

    protected int resolveColor(boolean flashOn) {
        return getResources().getColor(flashOn ?
                FaceSdkColor.hintTextFlash :
                FaceSdkColor.hintTextDefault);
    }

    protected void applyTheme(boolean flashOn) {
        Context context = getContext();
        // The background is skipped when there is no context.
        if (context != null) {
            Drawable backgroundDrawable = loadThemeDrawable(context, flashOn);
            setHintBackground(backgroundDrawable);
        }

        int overlayColor = resolveColor(flashOn);
        setHintTextColor(overlayColor);
    }

    // endregion
}
