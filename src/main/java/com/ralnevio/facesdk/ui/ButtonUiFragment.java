/*
 * Result screen with an action button, two reason lines, a next button and a retry button. It
 * inflates the progress layout, binds the clicks and keeps references to the success and failure
 * views. Next and retry go to the host's ButtonUiListener as onAccept and onReject; the action
 * button goes through the base class's onUiAction. showSuccess and showFailure switch which of the
 * two views is visible and need onCreateView to have run first.
 */
package com.ralnevio.facesdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.LayoutIds;
import com.ralnevio.facesdk.StringResources;
import com.ralnevio.facesdk.ViewIds;

public final class ButtonUiFragment extends ProgressUiFragment<ButtonUiFragment.ButtonUiListener> {
    private View successView;

    private View failureView;

    @Override
    protected View findClickTarget(View v) {
        return v.findViewById(ViewIds.actionButton);
    }

    /**
     * Calls the base first so the action button is bound. The reason texts and both buttons must
     * exist in the layout, since a missing one makes findViewById return null and the next call
     * throw.
     */
    @Override
    protected void bindClicks(View v) {
        super.bindClicks(v);

        TextView reason1 = v.findViewById(ViewIds.reasonText1);
        TextView reason2 = v.findViewById(ViewIds.reasonText2);

        // Each reason is shown as a line starting with a dash and a space.
        reason1.setText(String.format("- %s", getString(StringResources.reason1)));
        reason2.setText(String.format("- %s", getString(StringResources.reason2)));

        Button nextButton = v.findViewById(ViewIds.nextButton);
        nextButton.setOnClickListener(this::onNextClick);

        ImageButton retryButton = v.findViewById(ViewIds.retryButton);
        retryButton.setOnClickListener(this::onRejectClick);
    }

    private void onNextClick(View currentView) {
        if (listener == null) {
            Log.debug("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        listener.onAccept();
    }

    private void onRejectClick(View currentView) {
        if (listener == null) {
            Log.debug("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        listener.onReject();
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden view's space, so the layout does not shift when
     * switching.
     */
    public void showSuccess() {
        successView.setVisibility(View.VISIBLE);
        failureView.setVisibility(View.INVISIBLE);
    }

    public void showFailure() {
        successView.setVisibility(View.INVISIBLE);
        failureView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // This layout must contain the progress bar that ProgressUiFragment.onViewCreated tints.
        View currentView = inflater.inflate(LayoutIds.progressView, container, false);
        bindClicks(currentView);

        successView = currentView.findViewById(ViewIds.successView);
        failureView = currentView.findViewById(ViewIds.failureView);

        return currentView;
    }

    /**
     * Host activities implement this to receive onAccept and onReject in addition to onUiAction.
     */
    public interface ButtonUiListener extends UiListener {
        void onAccept();
        void onReject();
    }
}
