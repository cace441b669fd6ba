/*
 * Abstract guidance overlay with a nav button, a help toggle and a hint text. Subclass finder
 * methods locate each one after the layout from getLayoutId is inflated. Clicks on nav and help
 * reach the host's HelpUiListener as onCancel and a flash toggle. The public update methods let
 * the host change the hint, visibility, nav state and window brightness. Any of the three views
 * may be missing, and the setters for a missing view return without effect.
 */
package com.ralnevio.facesdk.ui;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.view.NotificationTextView;

public abstract class HelpUiFragment extends BaseUiFragment<HelpUiFragment.HelpUiListener> {

    private View navButton;
    private View helpButton;
    private TextView hintText;

    private void onNavClick(View currentView) {
        if (listener == null) {
            Log.debug("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        listener.onCancel();
    }

    /**
     * Asks the listener for the current flash state and calls setFlash with the opposite, so any
     * subclass override of setFlash also runs.
     */
    private void onHelpToggleClick(View currentView) {
        if (listener == null) {
            Log.debug("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        setFlash(!listener.isFlashOn());
    }

    @Override
    protected void bindClicks(View v) {
        super.bindClicks(v);

        if (navButton != null) {
            navButton.setOnClickListener(this::onNavClick);
        }

        if (helpButton != null) {
            helpButton.setOnClickListener(this::onHelpToggleClick);
        }

        // The hint starts hidden until setHintText shows it.
        if (hintText != null) {
            hintText.setVisibility(View.GONE);
        }

        // showHelpTextAnimation in the arguments turns blinking on, defaulting to off. It applies
        // only when the hint is a NotificationTextView.
        Bundle args = getArguments();
        if (args != null) {
            boolean showBlinkingAnimation = args.getBoolean("showHelpTextAnimation", false);
            if (hintText == null || !(hintText instanceof NotificationTextView)) {
                return;
            }
            ((NotificationTextView)hintText).setShowBlinkingAnimation(showBlinkingAnimation);
        }
    }

    protected abstract View findNavView(View v);

    protected abstract View findHelpView(View v);

    protected abstract TextView findHintView(View v);

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View v = inflater.inflate(getLayoutId(), container, false);
        if (v != null) {
            // The finders run before bindClicks because bindClicks reads the fields they fill.
            navButton = findNavView(v);
            helpButton = findHelpView(v);
            hintText = findHintView(v);
        }
        bindClicks(v);
        return v;
    }


    // region Updates

    public void onFaceRect(RectF rect) {
    }

    public void setFlash(boolean on) {
        if (listener == null) {
            Log.debug("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        listener.applyFlash(on);
    }

    /**
     * Called from setBrightness with the listener's current flash state; it does nothing here, and
     * subclasses override it.
     */
    public void onStateChanged(boolean flashOn) {
    }

    public void setNavEnabled(boolean enabled) {
        if (navButton == null) {
            return;
        }

        navButton.setEnabled(enabled);
    }

    public void setNavVisibility(int visibility) {
        if (navButton == null) {
            return;
        }

        navButton.setVisibility(visibility);
    }

    public void setHelpVisibility(int visibility) {
        if (helpButton == null) {
            return;
        }

        helpButton.setVisibility(visibility);
    }

    /**
     * A NotificationTextView handles its own display, while a plain TextView is made visible here.
     */
    public void setHintText(String text) {
        if (hintText == null) {
            return;
        }

        if (hintText instanceof NotificationTextView) {
            ((NotificationTextView)hintText).setHintText(text);
        } else {
            hintText.setText(text);
            hintText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors setHintText: a NotificationTextView gets null text, and a plain TextView is emptied
     * and set to GONE.
     */
    public void clearHint() {
        if (hintText == null) {
            return;
        }

        if (hintText instanceof NotificationTextView) {
            ((NotificationTextView)hintText).setHintText(null);
        } else {
            hintText.setText(null);
            hintText.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the current hint.
     */
    public void hide() {
        clearHint();
    }

    /**
     * Shows or hides the whole guide: hint and buttons.
     */
    public void setGuideVisible(boolean visible) {
        // getView is null before onCreateView and after the view is destroyed, and then nothing
        // changes. INVISIBLE keeps the layout space.
        View v = getView();
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Without a listener even the window is left alone. With flash on, the screen is forced to
     * full brightness 1f whatever value is passed. Otherwise the value goes to screenBrightness,
     * where a negative value means the user's preferred brightness.
     */
    public void setBrightness(float brightness) {
        if (listener == null) {
            Log.debug("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            WindowManager.LayoutParams mainParams = activity.getWindow().getAttributes();
            mainParams.screenBrightness = listener.isFlashOn() ? 1f : brightness;
            activity.getWindow().setAttributes(mainParams);
        }
        // Subclasses are notified even when there is no activity to change.
        onStateChanged(listener.isFlashOn());
    }

    // endregion

    public interface HelpUiListener extends UiListener {
        /**
         * Host contract: cancel for the nav button, plus flash control and the flash-state query
         * used by the toggle and setBrightness.
         */
        void onCancel();
        void applyFlash(boolean flash);
        boolean isFlashOn();
    }
}
