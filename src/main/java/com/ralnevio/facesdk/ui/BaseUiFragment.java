/*
 * Base fragment that binds one click target found by the subclass and forwards its clicks to a
 * listener. The listener is the host activity. onAttach sets it only if the activity implements
 * UiListener, and onDetach clears it, so notifyListener checks for null and logs instead of
 * calling.
 */
package com.ralnevio.facesdk.ui;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralnevio.common.util.Log;

public abstract class BaseUiFragment<T extends UiListener> extends Fragment {

    protected T listener;

    private void onBaseClick(View currentView) {
        notifyListener();
    }

    protected abstract View findClickTarget(View v);

    /**
     * When findClickTarget returns null, this class binds no click.
     */
    protected void bindClicks(View v) {
        View clickTarget = findClickTarget(v);
        if (clickTarget == null) {
            return;
        }
        clickTarget.setOnClickListener(this::onBaseClick);
    }

    protected void notifyListener() {
        if (listener == null) {
            Log.debug("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }
        listener.onUiAction();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        // The cast to T is unchecked. An activity that implements UiListener but not the
        // subclass's listener type surfaces as a ClassCastException later, at a typed listener
        // call.
        if (!(activity instanceof UiListener)) {
            return;
        }

        //noinspection unchecked
        listener = (T) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
