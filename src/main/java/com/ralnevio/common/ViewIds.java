/*
 * Provides the preview view resource id that CameraFragment.onViewCreated looks up.
 */
package com.ralnevio.common;

public final class ViewIds
{
    public final static int previewViewId;

    static
    {
        previewViewId = R.id.previewView;
    }
}
