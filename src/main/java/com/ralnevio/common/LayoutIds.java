/*
 * Provides the camera screen layout resource id as a static constant.
 */
package com.ralnevio.common;

public final class LayoutIds
{
    public final static int cameraLayout;

    static
    {
        cameraLayout = R.layout.activity_camera;
    }
}
