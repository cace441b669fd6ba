/*
 * Holds the SDK's launch state and listeners. startCaptureActivity opens the camera-permission
 * activity with the configuration, target activity class and service URL, then marks the session
 * launched. stopCapture clears that flag and broadcasts a finish request within the app's own
 * package.
 */
package com.ralnevio.facesdk;

import android.content.Context;
import android.content.Intent;

import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.facesdk.config.FaceConfig;
import com.ralnevio.facesdk.listeners.FaceCallback;
import com.ralnevio.facesdk.listeners.ResultCallback;

abstract class FaceSdkSession {

    protected String serviceUrl = "https://faceapi.example";

    protected boolean isLaunched;
    protected ResultCallback resultListener;
    protected FaceCallback livenessListener;

    void stopCapture(Context context) {
        isLaunched = false;
        Intent intent = new Intent("finishActivity");
        // Limiting the broadcast to this package keeps other apps from receiving it.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    void startCaptureActivity(Context context, FaceConfig configuration, Class<?> activityType) {
        Intent intent = new Intent(context, CameraPermissionsActivity.class);
        intent.putExtra("configuration", configuration);
        intent.putExtra("camActivityType", activityType);
        // Liveness recording is requested only when serviceUrl has been changed from its default
        // value.
        intent.putExtra("DoRecordLiveness", !serviceUrl.equals("https://faceapi.example"));
        intent.putExtra("serviceUrl", serviceUrl);
        // Required because the context passed in may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        isLaunched = true;
    }
}
