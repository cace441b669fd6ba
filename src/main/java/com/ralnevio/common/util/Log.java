package com.ralnevio.common.util;

/**
 * SDK logging over android.util.Log, under one tag.
 */
public final class Log
{
    private static final String TAG = "FaceSDK";

    private Log()
    {
    }

    public static void debug(String message)
    {
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void info(String message)
    {
        android.util.Log.i(TAG, String.valueOf(message));
    }

    public static void error(Throwable e)
    {
        android.util.Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logException(Throwable e)
    {
        error(e);
    }

    public static void logError(String message)
    {
        android.util.Log.e(TAG, String.valueOf(message));
    }
}
