package com.ralnevio.facesdk;

/**
 * Styleables of the SDK's views and the indexes of their attributes.
 */
public final class FaceSdkAttr {
    public static final int[] faceAreaView = R.styleable.FaceAreaView;
    public static final int faceAreaViewDimColor = R.styleable.FaceAreaView_faceAreaViewDimColor;
    public static final int faceAreaViewBrightColor = R.styleable.FaceAreaView_faceAreaViewBrightColor;
    public static final int[] notificationTextView = R.styleable.NotificationTextView;
    public static final int notificationTextViewShowBlinking = R.styleable.NotificationTextView_notificationTextViewShowBlinking;
}
