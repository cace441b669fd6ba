/*
 * Public entry point of the SDK, kept as a lazily created singleton. It offers three flows:
 * sending image data to the face service through LivenessService, launching FaceCaptureActivity
 * for one captured face, and launching LivenessCaptureActivity for a liveness check. Each start
 * method checks the callback, the context and the inherited isLaunched flag in that order. It then
 * stores the callback in an inherited listener field that the activity reads when it finishes, and
 * starts the activity; the release methods stop capture and drop that listener. The server URL and
 * a weakly held connection configurator are handed to each service call.
 */
package com.ralnevio.facesdk;

import android.content.Context;
import android.util.Patterns;

import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.config.BareConfig;
import com.ralnevio.facesdk.config.DetectionConfig;
import com.ralnevio.facesdk.config.TrackingConfig;
import com.ralnevio.facesdk.config2.FaceDetectionConfig;
import com.ralnevio.facesdk.error.CameraError;
import com.ralnevio.facesdk.error.ProcessorError;
import com.ralnevio.facesdk.error.SessionError;
import com.ralnevio.facesdk.listeners.FaceCallback;
import com.ralnevio.facesdk.listeners.LivenessCallback;
import com.ralnevio.facesdk.listeners.ResultCallback;
import com.ralnevio.facesdk.model.result.FaceResult;
import com.ralnevio.facesdk.model.result.LivenessResult;
import com.ralnevio.facesdk.model.result.MatchResponse;
import com.ralnevio.facesdk.net.ConnectionConfigurator;
import com.ralnevio.facesdk.service.LivenessService;

import java.lang.ref.WeakReference;

public final class FaceSDK extends FaceSdkSession {
    /**
     * Created on the first getInstance call; the activities reach the stored listeners and
     * configurator through it.
     */
    protected static FaceSDK instance;
    /**
     * Passed to LivenessService by processImageWithOptions and by LivenessCaptureActivity; null
     * until setConnectionConfigurator is called.
     */
    WeakReference<ConnectionConfigurator> configuratorRef;

    public static FaceSDK getInstance() {
        if (instance == null) {
            instance = new FaceSDK();
        }
        return instance;
    }

    /**
     * Sends the image data to the face service with default options.
     *
     * @param data image data to send
     */
    public void processImage(FaceDetectionConfig data, final LivenessCallback completion) {
        // An empty BareConfig holding the builder's defaults.
        BareConfig config = new BareConfig.BareConfigBuilder().build();
        processImageWithOptions(data, config, completion);
    }

    /**
     * Sends the image data to the face service and passes the response to the callback.
     * @param data image data to send
     */
    public void processImageWithOptions(FaceDetectionConfig data, BareConfig config, final LivenessCallback callback) {
        boolean isOk = true;

        // With no callback nothing can be reported, so the call only logs and returns; a null data
        // is reported as ProcessorError(9) through the callback.
        if (callback == null) {
            Log.debug("Completion is null");
            isOk = false;
        } else if (data == null) {
            MatchResponse response = new MatchResponse.Builder().setError(new ProcessorError(9)).build();
            callback.onResult(response);
            isOk = false;
        }

        if (isOk) {
            // A new service is built on each call from the current server URL, so a URL change
            // affects later requests only.
            LivenessService service = new LivenessService(serviceUrl);
            service.setConfigurator(configuratorRef);
            service.requestFaces(data, new LivenessService.FacesCallback() {
                @Override
                public void onResult(MatchResponse response) {
                    callback.onResult(response);
                }
            });
        }
    }

    /**
     * showing face capture camera ui then returning the captured face
     */
    public void startFaceCapture(Context context, ResultCallback callback) {
        // Default capture uses strict tracking with mode -1.
        TrackingConfig config = new TrackingConfig.TrackingConfigBuilder().setStrict(true).setMode(-1).build();
        startFaceCaptureWithOptions(context, config, callback);
    }

    public void startFaceCaptureWithOptions(final Context context, TrackingConfig config, ResultCallback callback) {
        boolean isOk = true;

        if (callback == null) {
            Log.debug("Completion is null");
            isOk = false;
        } else if (context == null) {
            Log.debug("Context is null");
            callback.onResult(new FaceResult.Builder().setError(new CameraError(5)).build());
            isOk = false;
        } else if (isLaunched) {
            Log.debug("Is detecting face already");
            callback.onResult(new FaceResult.Builder().setError(new CameraError(4)).build());
            isOk = false;
        }

        if (isOk) {
            // Stored before launching so the activity can report back through it.
            resultListener = callback;
            startCaptureActivity(context, config, FaceCaptureActivity.class);
        }
    }

    /**
     * support server parameters any url or nothing (then default external url will be selected)
     *
     * @param serviceUrl url of server
     */
    public void setServerUrl(String serviceUrl) {
        // No URL, or a string that is not a web URL, falls back to the default service URL.
        if (serviceUrl == null || !Patterns.WEB_URL.matcher(serviceUrl).matches()) {
            this.serviceUrl = "https://faceapi.example";
        } else {
            // Only one trailing slash is removed, so a URL ending in two slashes keeps one.
            this.serviceUrl = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;
        }
    }

    /**
     * Hands in the configurator applied to every connection; it is held weakly, so keep a strong
     * reference to it.
     */
    public void setConnectionConfigurator(ConnectionConfigurator configurator) {
        configuratorRef = new WeakReference<>(configurator);
    }

    public String getServerUrl() {
        // Reports the default URL as an empty string, the same as after setServerUrl(null) or an
        // invalid URL.
        return serviceUrl.equals("https://faceapi.example") ? "" : serviceUrl;
    }

    public String getVersion() {
        return "3.1.1351";
    }

    public void startLiveness(Context context, FaceCallback completion) {
        // Default liveness run uses strict detection with mode -1, the same pattern as
        // startFaceCapture.
        DetectionConfig config = new DetectionConfig.DetectionConfigBuilder().setStrict(true).setMode(-1).build();
        startLivenessWithOptions(context, config, completion);
    }

    public void startLivenessWithOptions(Context context, DetectionConfig config, FaceCallback completion) {
        boolean isOk = true;

        // These are the same checks as startFaceCaptureWithOptions, but errors arrive as a
        // LivenessResult with SessionError 1 for a null context and 2 for a session already
        // running.
        if (completion == null) {
            Log.debug("Completion is null");
            isOk = false;
        } else if (context == null) {
            Log.debug("Context is null");
            LivenessResult response = new LivenessResult.Builder().setError(new SessionError(1, "Context is null")).build();
            completion.onResult(response);
            isOk = false;
        } else if (isLaunched) {
            Log.debug("Is detecting face already");
            LivenessResult response = new LivenessResult.Builder().setError(new SessionError(2, "In process already")).build();
            completion.onResult(response);
            isOk = false;
        }
        if (isOk) {
            livenessListener = completion;
            startCaptureActivity(context, config, LivenessCaptureActivity.class);
        }
    }

    public void releaseFaceCapture(Context context) {
        stopCapture(context);
        resultListener = null;
    }

    public void releaseLiveness(Context context) {
        stopCapture(context);
        // Clearing livenessListener makes a later LivenessCaptureActivity.deliverResult skip the
        // callback, since it only calls a non-null listener.
        livenessListener = null;
    }
}
