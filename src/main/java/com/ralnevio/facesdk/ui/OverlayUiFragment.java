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
    private View helpButton2;
    private TextView hintText2;
    private View navButton2;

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
        navButton2 = v.findViewById(ViewIds.navButton);
        return navButton2;
    }

    @Override
    protected View findHelpView(View v) {
        helpButton2 = v.findViewById(ViewIds.flashButton);
        return helpButton2;
    }

    @Override
    protected TextView findHintView(View v) {
        hintText2 = v.findViewById(ViewIds.hintText);
        return hintText2;
    }

    protected void updateHelpIcon(boolean currentMode) {
        if (helpButton2 == null) {
            return;
        }

        if (helpButton2 instanceof ImageButton) {
            ((ImageButton) helpButton2).setImageDrawable(
                    getResources().getDrawable(currentMode ? ResourceIds.overlayHint : ResourceIds.overlayBackdrop));
        }
    }

    protected void tintNavButton(int value) {
        if (navButton2 == null) {
            return;
        }

        if (navButton2 instanceof ImageButton) {
            ((ImageButton) navButton2)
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
        if (helpButton2 == null) {
            return;
        }

        if (helpButton2 instanceof ImageButton) {
            ((ImageButton) helpButton2)
                    .setColorFilter(value, PorterDuff.Mode.SRC_ATOP);
        }
    }

    protected void setHintTextColor(int value) {
        if (hintText2 == null) {
            return;
        }

        hintText2.setTextColor(value);
    }

    protected void setHintBackground(Drawable background) {
        if (hintText2 == null) {
            return;
        }

        hintText2.setBackground(background);
    }


    // region Updates

    @Override
    public void onFaceRect(RectF rect) {
        View currentView = getView();
        if (currentView == null) {
            return;
        }

        int hintTop = (int) ((int) rect.top + rect.height() * 0.2);

        Guideline guideline = currentView.findViewById(ViewIds.hintGuideline);
        if (guideline == null) {
            return;
        }

        guideline.setGuidelineBegin(hintTop);
    }

    @Override
    public void setFlash(boolean on) {
        super.setFlash(on);
        updateHelpIcon(on);
    }

    @Override
    public void onStateChanged(boolean currentMode) {
        int colorTint = pickTint(currentMode);

        tintClickTarget(colorTint);
        tintNavButton(colorTint);
        tintHelpButton(colorTint);
        applyTheme(currentMode);
    }

    protected int pickTint(boolean currentMode) {
        return currentMode ? Color.BLACK : Color.WHITE;
    }

    protected Drawable loadThemeDrawable(Context context, boolean on) {
        int resourceId = on ?
                ResourceIds.overlayFrame :
                ResourceIds.overlayLabel;

        return ContextCompat.getDrawable(context, resourceId);
    }

    protected int resolveColor(boolean currentMode) {
        return getResources().getColor(currentMode ?
                FaceSdkColor.hintTextFlash :
                FaceSdkColor.hintTextDefault);
    }

    protected void applyTheme(boolean currentMode) {
        Context context = getContext();
        if (context != null) {
            Drawable backgroundDrawable = loadThemeDrawable(context, currentMode);
            setHintBackground(backgroundDrawable);
        }

        int overlayColor = resolveColor(currentMode);
        setHintTextColor(overlayColor);
    }

    // endregion
}
