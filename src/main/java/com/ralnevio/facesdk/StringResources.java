package com.ralnevio.facesdk;

/**
 * String resource ids of the hints and failure reasons.
 */
public final class StringResources {
    public static final int FACE_NOT_CENTERED = R.string.face_not_centered;
    public static final int CAMERA_ERROR = R.string.camera_error;
    public static final int FACE_TOO_BIG = R.string.face_too_big;
    public static final int MOVE_CLOSER = R.string.move_closer;
    public static final int FACE_OK = R.string.face_ok;
    public static final int LOOK_STRAIGHT = R.string.look_straight;
    public static final int reason1 = R.string.reason1;
    public static final int reason2 = R.string.reason2;
}
