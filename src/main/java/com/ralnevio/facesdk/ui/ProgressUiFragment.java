/*
 * Base for fragments whose layout holds a progress bar. Once the view exists, it tints the bar's
 * indeterminate drawable with the SDK's progress colour. The bar is required, since a missing one
 * makes findViewById return null and the call throw.
 */
package com.ralnevio.facesdk.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.facesdk.FaceSdkColor;
import com.ralnevio.facesdk.ViewIds;

abstract class ProgressUiFragment<T extends UiListener> extends BaseUiFragment<T> {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ProgressBar progressBar = view.findViewById(ViewIds.progressBar);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(
                        getResources().getColor(FaceSdkColor.progressTint),
                        PorterDuff.Mode.SRC_ATOP
                );
    }
}
