package com.ralnevio.facesdk;

/**
 * String resource id from R under a stable public name.
 */
public final class StringIds {
    public static final int appNameString = R.string.app_name_string;
}
