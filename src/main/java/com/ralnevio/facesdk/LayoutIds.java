/*
 * Gives four layout resource ids from R fixed public constant names for code outside the generated
 * class.
 */
package com.ralnevio.facesdk;

public final class LayoutIds {
    public static final int cameraView = R.layout.camera_view;
    public static final int resultView = R.layout.result_view;
    public static final int progressView = R.layout.progress_view;
    public static final int faceFrameLayout = R.layout.face_frame_layout;
}
