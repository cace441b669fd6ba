package com.ralnevio.facesdk;

/**
 * String and style resource ids from R under stable public names.
 */
public final class StringIds {
    public static final int appNameString = R.string.app_name_string;
    public static final int faceAreaViewStyle = R.style.FaceAreaViewStyle;
}
