/*
 * Runs a two-step liveness session on a camera preview. The first detected face starts recording
 * and zooms in on the oval, and after a run of frames a copy of one frame is kept. The next
 * detected face ends the session: both frames go to the face service with a flag telling whether
 * the tracked face id stayed the same. A ten-second timeout, pausing, cancelling or a camera
 * without zoom ends the session with a SessionError instead, and timed-out runs may be retried up
 * to the configured count. Results reach the client through FaceSDK's liveness listener, after
 * which isLaunched is cleared and the activity finishes.
 */
package com.ralnevio.facesdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.ralnevio.common.image.VideoRecorder;
import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.config.DetectionConfig;
import com.ralnevio.facesdk.error.SessionError;
import com.ralnevio.facesdk.image.ImageData;
import com.ralnevio.facesdk.listeners.FaceCallback;
import com.ralnevio.facesdk.model.result.LivenessResult;
import com.ralnevio.facesdk.ui.ButtonUiFragment;

import java.io.File;
import java.util.Arrays;

public final class LivenessCaptureActivity extends BaseFaceCaptureActivity<DetectionConfig>
        implements ButtonUiFragment.ButtonUiListener {

    /**
     * Filled in onCreate from the host app's package info as "versionName (versionCode)", for
     * example "2.4 (31)"; left unchanged if the package lookup fails.
     */
    public static String appVersion;
    public static String appPackage;

    /**
     * Placed in the fragment container in onCreate; step two calls showSuccess on it, and
     * showResults calls showFailure.
     */
    private final ButtonUiFragment livenessFragment = new ButtonUiFragment();

    boolean resultPending; //liveness checking currently in progress
    LivenessResult lastResult; //pending result to deliver
    private byte[] faceFrame; //frame with the face for liveness reporting
    private int frameCounter = 0; // for trimming frames before face collection

    private boolean livenessActive; //live view processing are running
    private boolean collectingFrame; //collecting offset frame, should be run once
    private Integer lastFaceId; //id of the face tracked in the first step
    /**
     * Zoom ratio applied by applyZoom, set by zoomTo2x on the first frame and recomputed when step
     * one begins.
     */
    private float zoomFactor;

    @Override
    protected float getFaceSizeTolerance() {
        return 0.85f;
    }

    @Override
    protected float getTargetFaceSize() {
        return 0.75f;
    }

    /**
     * sensorDiagPixels is frameWidth * focal * 23 / sensorDiagInches, fov is 2 * focal * tan(angle
     * / 2), and the result is the oval height over their ratio. With width 1280, focal 4, angle 60
     * degrees and an argument of 16, 1280 * 5.75 = 7360 and fov is about 4.62, so sensorWidth is
     * about 1593 and an oval 800 high gives about 0.50. The result grows in proportion to the
     * argument.
     */
    private float computeOvalScale(float sensorDiagInches) {
        final float frameWidth = cameraFragment.getPreviewWidth();
        final float angleDegrees = cameraFragment.getHorizontalViewAngle();
        final float focalLength = cameraFragment.getFocalLength();

        float sensorDiagPixels = frameWidth * (focalLength * 23f / sensorDiagInches);
        float fov = (float) (Math.tan(angleDegrees / 180.0 * Math.PI / 2.0) * 2.0 * focalLength);
        float sensorWidth = sensorDiagPixels / fov;
        float ovalHeight = faceAreaView.getOvalHeight();
        return ovalHeight / sensorWidth;
    }

    @Override
    protected void onFirstFrameReady() {
        zoomTo2x();
    }

    /**
     * Restarts the liveness session.
     */
    @Override
    public void onAccept() {
        // Clears stopReason and the session state, shows the preview and overlay again and hides
        // the result fragment; completed, which step one and a timeout set to true, goes back to
        // false.
        Log.debug("Restart liveness session");
        stopReason = 0;
        uiFragment.setGuideVisible(true);
        resetSession();
        findViewById(ViewIds.previewContainer).setVisibility(View.VISIBLE);
        findViewById(ViewIds.overlayContainer).setVisibility(View.VISIBLE);
        completed = false;
        findViewById(ViewIds.fragmentContainer).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onReject() {
        Log.debug("Click on cancel button");
        super.onUiAction();
        cancelLiveness();
    }

    @Override
    public void onFrame(byte[] frame) {
        super.onFrame(frame);
        // frameCounter++ compares before incrementing, so the first nine calls fail and the tenth
        // frame after step one is copied into a new array. completed then returns to false,
        // undoing step one's true, and the counter restarts at 0.
        if (collectingFrame && frameCounter++ > 8) {
            faceFrame = Arrays.copyOf(frame, frame.length);
            collectingFrame = false;
            completed = false;
            doRecordVideo = true;
            frameCounter = 0;
        }
    }

    @Override
    public void onFrameReady(final byte[] bestFrame) {
        Log.debug("face detection complete");
        // Handling is posted to mainHandler, the same handler that runs the timeout and detector
        // reset tasks.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleDetectedFace(LivenessCaptureActivity.this, bestFrame);
            }
        });
    }

    /**
     * Picks the step by faceFrame: null means step one, and a stored frame means step two.
     */
    static void handleDetectedFace(final LivenessCaptureActivity self, byte[] bestFrame) {
        self.faceAreaView.setFaceIntoFrame(false);
        if (self.faceFrame != null) { //"2nd step" of session for liveness checking
            Log.debug("face detection complete: 1x");
            self.doRecordVideo = false;
            self.uiFragment.hide();
            self.mainHandler.removeCallbacks(self.timeoutTask);
            self.livenessFragment.showSuccess();
            self.showPreviewOverlay();
            self.mainHandler.postDelayed(new CaptureCompleteTask(self), 1000);
            // True only when exactly one face id is tracked and it matches the id saved in step
            // one; two faces or a new id give false, which is passed to the result callback.
            boolean sameFace = self.faceDetector.getFaceIds().size() == 1
                    && self.faceDetector.getFaceIds().get(0).equals(self.lastFaceId);
            Log.debug("Face not changed: " + sameFace);
            int width = self.cameraFragment.getPreviewWidth();
            int height = self.cameraFragment.getPreviewHeight();
            int rotation = self.cameraFragment.getSensorOrientation();
            // The stored step-one frame and the current best frame share the preview size and
            // sensor orientation.
            ImageData first = new ImageData(width, height, rotation, self.faceFrame);
            ImageData second = new ImageData(width, height, rotation, bestFrame);
            self.resultPending = true;
            self.faceService.setConfigurator(FaceSDK.getInstance().configuratorRef);
            self.faceService.sendLiveness(self.getApplicationContext(), first, second,
                    1280, new LivenessResultCallback(self, sameFace));
            // Clearing faceFrame means a later detection would start over at step one.
            self.faceFrame = null;
            self.stopRecording();
        } else { //"1st step" automatic zooming and first frame collect
            // Each step one builds a new recorder writing under FaceVideo in the app's files
            // directory.
            self.videoRecorder = new VideoRecorder(self, false, new File(self.getFilesDir(), "FaceVideo").getPath());
            self.startRecording();
            self.uploadRecordedVideo();
            self.uiFragment.hide();
            self.uiFragment.setGuideVisible(false);
            Log.debug("face detection complete: smooth zoom");
            // Step one uses 16, a smaller zoom than the 34 used by zoomTo2x.
            self.zoomFactor = self.computeOvalScale(16);
            self.applyZoom();
            self.collectingFrame = true;
            // completed stays true until onFrame copies its frame and clears it again.
            self.completed = true;
            self.livenessActive = true;
            // The last id in the detector's list is the one step two compares against.
            self.lastFaceId = self.faceDetector.getFaceIds().get(self.faceDetector.getFaceIds().size() - 1);
            // The session times out 10 s after step one. The detector is reset after 1 s, and both
            // steps run on the main handler.
            self.mainHandler.postDelayed(self.timeoutTask, 1000 * 10);
            self.mainHandler.postDelayed(new DetectorResetTask(self), 1000);
        }
    }

    private void applyZoom() {
        // Does nothing without a camera fragment; failures in setZoomFactor, Exceptions and Errors
        // alike, are only logged, so the session goes on without rethrowing.
        if (cameraFragment == null) {
            return;
        }
        try {
            cameraFragment.setZoomFactor(zoomFactor);
        } catch (Exception e) {
            Log.logException(e);
        } catch (Error e) {
            Log.logError(e.getMessage());
        }
    }

    /**
     * Clears per-attempt state: the stored frame, the recording flag, the detector, the tracked
     * face id and the pending result.
     */
    private void resetSession() {
        faceFrame = null;
        doRecordVideo = false;
        faceDetector.reset();
        lastFaceId = null;
        lastResult = null;
    }

    @Override
    public void onCameraReady(boolean success) {
        // State is cleared before the base handling runs.
        resetSession();
        super.onCameraReady(success);
        faceAreaView.setOvalMultiplier(0.92f);
        // Without zoom support, the content is hidden and a SessionError(3) result is built; the
        // non-cancelable dialog delivers it only when OK is tapped.
        if (!cameraFragment.isZoomSupported()) {
            ViewGroup vg = findViewById(ViewIds.contentLayout);
            for (int i = 0; i < vg.getChildCount(); i++) {
                vg.getChildAt(i).setVisibility(View.INVISIBLE);
            }
            completed = true;
            lastResult = new LivenessResult.Builder().setNameAndError(sessionId, new SessionError(3)).build();
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("The device's camera doesn't support zoom. Liveness validation cannot be performed.")
                    .setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deliverResult(lastResult);
                }
            }).create().show();
        }
    }

    @Override
    public void onUiAction() {
        Log.debug("Click on close button");
        super.onUiAction();
        cancelLiveness();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelLiveness();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests a 1280 by 960 preview from the camera fragment after the base onCreate.
        cameraFragment.setRequestedSize(1280, 960);
        getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.fragmentContainer, livenessFragment)
                .commit();
        Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            String version = packageInfo.versionName;
            int code = packageInfo.versionCode;
            appPackage = context.getPackageName();
            appVersion = version + " (" + code + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        faceAreaView.enableLightMode();
    }

    /**
     * Posted 10 s after step one begins and removed in step two, onPause and cancelLiveness; when
     * it fires it ends the session with stopReason 2.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.debug("Stop liveness by timeout");
            stopReason = 2;
            stopLiveness();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing during an active session ends it with stopReason 3 after removing the timeout;
        // outside a session nothing happens.
        if (!livenessActive) {
            return;
        }
        Log.debug("Stop liveness by timeout");
        mainHandler.removeCallbacks(timeoutTask);
        stopReason = 3;
        stopLiveness();
    }

    private void stopLiveness() {
        // Guarded by livenessActive, so only the first of a timeout or a pause runs the stop.
        if (!livenessActive) {
            return;
        }
        Log.debug("Stop liveness");
        completed = true;
        livenessActive = false;
        // The timeout result uses SessionError(6); when retries remain, it stays in lastResult for
        // cancelLiveness to deliver, otherwise buildAttemptError wraps it.
        lastResult = new LivenessResult.Builder().setNameAndError(sessionId, new SessionError(6)).build();
        stopRecording();
        if (canRetry()) { //timeout result
            Log.debug("Show result by timeout");
            showResults();
            // CaptureCompleteTask runs one second after the failure view appears.
            mainHandler.postDelayed(new CaptureCompleteTask(this), 1000);
        } else { //no retries left
            deliverResult(buildAttemptError(lastResult));
        }
    }

    private void cancelLiveness() {
        Log.debug("Cancel process");
        mainHandler.removeCallbacks(timeoutTask);
        resultPending = false;
        livenessActive = false;
        // A stored result, such as a timeout error, wins over the generic SessionError(5) cancel
        // result.
        LivenessResult result = lastResult == null ? new LivenessResult.Builder()
                .setNameAndError(sessionId, new SessionError(5)).build() : lastResult;
        deliverResult(result);
    }

    /**
     * Increments tryId on every call. With zero retries the count is unlimited. With 2
     * retries, calls one and two return true and call three returns false.
     */
    final boolean canRetry() {
        tryId++;
        int retries = configuration != null ? configuration.getRetries() : 0;
        boolean doInterrupt = retries > 0 && tryId > retries;
        Log.debug("Do user has ability to retry: " + !doInterrupt);
        return !doInterrupt;
    }

    /**
     * Since computeOvalScale is proportional to its argument, 34 zooms 34 / 16 = 2.125 times as
     * far as step one's ratio, whatever the camera values.
     */
    final void zoomTo2x() {
        zoomFactor = computeOvalScale(34);
        Log.debug("Zoom 2x: " + zoomFactor);
        applyZoom();
    }

    final LivenessResult buildAttemptError(LivenessResult liveness) {
        Log.debug("Generate attempt error");
        // Wraps the result as SessionError(9), passing its first bitmap in a one-element array, or
        // null when there is no result.
        return new LivenessResult.Builder().setValues(sessionId, 1, new SessionError(9),
                liveness == null ? null : new Bitmap[]{liveness.getFirstBitmap()}).build();
    }

    final void showResults() {
        // Does nothing once the activity has finished; otherwise it clears resultPending and shows
        // the failure view over the preview.
        if (finished) {
            Log.debug("Skip show liveness results when activity has finished");
            return;
        }
        resultPending = false;
        livenessFragment.showFailure();
        showPreviewOverlay();
    }

    final void deliverResult(LivenessResult result) {
        if (finished) {
            Log.debug("Notify with results to already finished activity");
            return;
        }
        Log.debug("Notify with results, liveness: " + result.getStatus()
                + ", error: " + (result.getError() == null ? "no error" : result.getError().getCode()));
        // Clears the liveness listener and isLaunched before finishing, so FaceSDK accepts a new
        // start; both are cleared even when no listener is set.
        FaceSDK instance = FaceSDK.getInstance();
        FaceCallback callback = instance.livenessListener;
        if (callback != null) {
            callback.onResult(result);
        }
        instance.livenessListener = null;
        instance.isLaunched = false;
        finish();
    }
}
