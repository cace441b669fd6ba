package com.ralnevio.facesdk;

/**
 * View ids from R under stable public names. The preview, overlay and fragment containers are the
 * camera, ui and progress containers, so a retry shows again what showPreviewOverlay hid.
 */
public final class ViewIds {
    public static final int uiContainer = R.id.uiContainer;
    public static final int cameraContainer = R.id.cameraContainer;
    public static final int progressContainer = R.id.progressContainer;
    public static final int faceAreaView = R.id.faceAreaView;
    public static final int fragmentContainer = R.id.progressContainer;
    public static final int previewContainer = R.id.cameraContainer;
    public static final int overlayContainer = R.id.uiContainer;
    public static final int contentLayout = R.id.contentLayout;
    public static final int actionButton = R.id.actionButton;
    public static final int reasonText1 = R.id.reasonText1;
    public static final int reasonText2 = R.id.reasonText2;
    public static final int nextButton = R.id.nextButton;
    public static final int retryButton = R.id.retryButton;
    public static final int successView = R.id.successView;
    public static final int failureView = R.id.failureView;
    public static final int navButton = R.id.navButton;
    public static final int flashButton = R.id.flashButton;
    public static final int hintText = R.id.hintText;
    public static final int hintGuideline = R.id.hintGuideline;
    public static final int progressBar = R.id.progressBar;
}
