/*
 * Loading screen that inflates the camera layout and binds no clicks; ProgressUiFragment tints its
 * progress bar, which this layout must contain.
 */
package com.ralnevio.facesdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.facesdk.LayoutIds;

public final class LoadingUiFragment extends ProgressUiFragment {
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(LayoutIds.cameraView, container, false);
    }

    @Override
    protected View findClickTarget(View v) {
        return null;
    }
}
