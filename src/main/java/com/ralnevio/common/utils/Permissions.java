package com.ralnevio.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class Permissions
{
    private Permissions()
    {
    }

    /**
     * False without a context.
     */
    public static boolean isGranted(Context context, String permission)
    {
        return context != null
            && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
