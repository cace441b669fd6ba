/*
 * Sends liveness frames, face-match requests and recorded videos to a server rooted at a fixed
 * base URL. Each call runs on its own single-thread executor that takes one task and is then shut
 * down. The optional connection configurator is held weakly and read inside each task, so a
 * configurator that has been collected leaves the request unconfigured. sendLiveness and
 * requestFaces fold transport errors into result objects and hand them back through a callback
 * posted to a Looper thread. uploadVideo only logs the outcome and removes the file.
 */
package com.ralnevio.facesdk.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.common.util.FileUtils;
import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.config2.FaceDetectionConfig;
import com.ralnevio.facesdk.error.SessionError;
import com.ralnevio.facesdk.image.ImageData;
import com.ralnevio.facesdk.image.ImageDecoder;
import com.ralnevio.facesdk.model.result.LivenessResult;
import com.ralnevio.facesdk.model.result.MatchResponse;
import com.ralnevio.facesdk.net.ConnectionConfigurator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The type Liveness service.
 */
public final class LivenessService {

    private final String baseUrl;
    /**
     * Null until setConfigurator is called; each request gets a null configurator when this
     * reference or its referent is missing.
     */
    private WeakReference<ConnectionConfigurator> configurator;
    

    /**
     * Instantiates a new Liveness service.
     *
     * @param baseUrl the base url
     */
    public LivenessService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Send liveness.
     *
     * @param applicationContext the application context
     * @param main               the main
     * @param glare              the glare
     * @param resolution         the height the images are scaled to
     * @param callback           the callback
     */
    public void sendLiveness(final Context applicationContext,
                             final ImageData main,
                             final ImageData glare,
                             final int resolution,
                             final LivenessCallback callback) {
        // shutdown below only refuses new tasks, so this one still runs to completion.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Both frames are decoded on the worker thread before the request is built.
                Bitmap mainBitmap = ImageDecoder.decodeBitmap(main.getData(), main.getWidth(), main.getHeight(), main.getRotation());
                Bitmap glareBitmap = ImageDecoder.decodeBitmap(glare.getData(), glare.getWidth(), glare.getHeight(), glare.getRotation());

                // For session "s1" and try 2, the URL is baseUrl followed by
                // "/api/liveness/3d?id=s1&try_id=2".
                String url = String.format("%s%s?id=%s&try_id=%s", baseUrl, "/api/liveness/3d", callback.getSessionId(), callback.getTryId());
                LivenessRequest request = new LivenessRequest(url, configurator != null ? configurator.get() : null);
                byte[] payload = request.buildPayload(applicationContext, mainBitmap, glareBitmap, resolution, callback.getSessionId(), callback.getTryId(), callback.isSameFace());
                // Sent without extra headers; the payload built above is the whole body.
                ApiResponse response = request.sendRequest(request.url, null, payload);
                final LivenessResult.Builder builder;
                ApiError error = response.error;
                if (error == null) {
                    builder = new LivenessResult.Builder().parseJson(response.body);
                } else {
                    SessionError sessionError = null;
                    // Codes 2001 and 2004 to 2007 become session error 8. Code 2003 becomes 4 when
                    // the server's inner code is 200 and 7 otherwise. Any other code leaves
                    // sessionError null, so the result carries no error and the default status of
                    // 1.
                    switch (error.getErrorCode()) {
                        case 2001:
                        case 2004:
                        case 2005:
                        case 2006:
                        case 2007:
                            sessionError = new SessionError(8);
                            break;
                    case 2003:
                        final int errorCode = error.getInnerError().getErrorCode() == 200 ? 4 : 7;
                        sessionError = new SessionError(errorCode, error.getMessage());
                }
                builder = new LivenessResult.Builder().setError(sessionError);
            }
            final LivenessResult livenessResult = builder.build();
            // Rebuilt because parseJson and setError attach no frames; this copy adds the session
            // id as the name and both decoded bitmaps, and keeps the parsed status and error.
            final LivenessResult internalResult = new LivenessResult.Builder().setValues(callback.getSessionId(),
                    livenessResult.getStatus(), livenessResult.getError(), new Bitmap[]{mainBitmap, glareBitmap}).build();

            // onResult runs on the main thread, whatever thread called sendLiveness.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(internalResult);
                }
            });
        }
    });
    executor.shutdown();
}

/**
 * Request faces.
 *
 * @param config   the config
 * @param callback the callback
 */
public void requestFaces(final FaceDetectionConfig config, final FacesCallback callback){
    // Read on the calling thread, because the worker thread has no Looper; callers without a
    // Looper get their result on the main thread.
    Looper looper = Looper.myLooper();
    if (looper == null) {
        looper = Looper.getMainLooper();
    }
    final Handler handler = new Handler(looper);
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(new Runnable() {
        @Override
        public void run() {
            String url = baseUrl+"/api/faces";
            final FacesRequest facesRequest = new FacesRequest(url, configurator != null ? configurator.get() : null, config);
            // fetchFaces folds transport errors into the MatchResponse itself rather than
            // reporting them separately.
            final MatchResponse matchResponse = facesRequest.fetchFaces(Collections.singletonMap("Content-Type", "application/json"));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(matchResponse);
                }
            });
        }
    });
    executor.shutdown();
}

/**
 * Upload video.
 *
 * @param path     the path
 * @param stopReason  why the recording ended
 * @param faceCapture true for a face capture video, tagged without the liveness prefix
 * @param callback the callback
 */
@SuppressWarnings("rawtypes")
public void uploadVideo(final String path, final int stopReason, final boolean faceCapture, final LivenessCallback callback) {
    Log.info("Start uploading liveness video with stop reason: " + stopReason);
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(new Runnable() {
        @Override
        public void run() {
            File file = new File(path);
            // A missing file ends the task silently; this method never calls callback.onResult and
            // uses the callback only for its session and try ids.
            if (!file.exists()) return;
            String tag;
            // Stop reasons 0 to 3 have their own tags; any other value is tagged unknown.
            switch (stopReason) {
                case 0:
                    tag = "default";
                    break;
                case 1:
                    tag = "aborted";
                    break;
                case 2:
                    tag = "timeout";
                    break;
                case 3:
                    tag = "inactive";
                    break;
                default:
                    tag = "unknown";
                    break;
            }
            if (!faceCapture){
                // Example: stop reason 2 with faceCapture false gives tag "liveness_timeout". With
                // faceCapture true the tag is just "timeout".
                tag = "liveness_"+tag;
            }
            String url = String.format("%s%s?tag=%s&id=%s&try_id=%s", baseUrl, "/api/liveness", tag, callback.getSessionId(), callback.getTryId());
            UploadRequest request = new UploadRequest(url, configurator != null ? configurator.get() : null);
            final Map headers = Collections.singletonMap("Content-Type", "video/mp4");
            // The whole video is read into memory and sent as one request body.
            byte[] bytes = FileUtils.readBytes(path);
            final ApiResponse response = request.sendRequest(request.url, headers, bytes);

            Log.info(String.format("Liveness video has been uploaded, response: %s | error: %s", response.body, response.error != null ? response.error.getMessage() : "null"));
            // Deleted once sendRequest returns, whether or not the response holds an error.
            file.delete();
        }
    });
    executor.shutdown();
}

    /**
     * The interface Liveness callback.
     */
    public interface LivenessCallback {
    /**
     * Gets id.
     *
     * @return the id
     */
    String getSessionId();

    /**
     * Gets try id.
     *
     * @return the try id
     */
    int getTryId();

    /**
     * On liveness result.
     *
     * @param result the result
     */
    void onResult(final LivenessResult result);

    /**
     * Whether the same face was tracked in both steps.
     *
     * @return the boolean
     */
    boolean isSameFace();
    }

    /**
     * The interface Faces callback.
     */
    public interface FacesCallback {
        /**
         * On result.
         *
         * @param matchResponse the match response
         */
        void onResult(MatchResponse matchResponse);
    }

    /**
     * Sets configurator.
     *
     * @param configurator the configurator
     */
    public void setConfigurator(WeakReference<ConnectionConfigurator> configurator) {
        // Held weakly, so the service does not keep the configurator alive; callers must hold
        // their own strong reference for it to keep applying.
        this.configurator = configurator;
    }
    }
