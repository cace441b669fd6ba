package com.ralnevio.facesdk;

/**
 * Color resource ids from R under stable public names.
 */
public final class FaceSdkColor {
    public static final int hintTextFlash = R.color.hint_text_flash;
    public static final int hintTextDefault = R.color.hint_text_default;
    public static final int progressTint = R.color.progress_tint;
    public static final int ovalInFrame = R.color.oval_in_frame;
    public static final int ovalDefault = R.color.oval_default;
}
