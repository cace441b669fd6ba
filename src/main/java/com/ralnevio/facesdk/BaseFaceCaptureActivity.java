/*
 * Base camera activity for a face capture. onCreate reads the launch intent, picks a camera,
 * attaches the camera and hint fragments, and creates the face tracker. Each preview frame reaches
 * onFrame, which records it and, while completed is false, passes a copy to the tracker. The first
 * frame after each camera start also sets up the oval guide. Face status codes from evaluateFace
 * and onFaceStatus drive the hint text, and a repeating handler task falls back to a centering
 * hint. Results go to the session listener through finishWithResult, and recorded video is
 * uploaded with the session and try ids.
 */
package com.ralnevio.facesdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.vision.face.Face;
import com.ralnevio.common.BaseCameraActivity;
import com.ralnevio.common.CameraFragment;
import com.ralnevio.common.CameraListener;
import com.ralnevio.common.util.Log;
import com.ralnevio.common.video.listeners.VideoSaveListener;
import com.ralnevio.facesdk.config.FaceConfig;
import com.ralnevio.facesdk.detector.FaceTracker;
import com.ralnevio.facesdk.error.CameraError;
import com.ralnevio.facesdk.model.result.FaceResult;
import com.ralnevio.facesdk.model.result.LivenessResult;
import com.ralnevio.facesdk.service.LivenessService;
import com.ralnevio.facesdk.ui.HelpUiFragment;
import com.ralnevio.facesdk.ui.OverlayUiFragment;
import com.ralnevio.facesdk.view.FaceAreaView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.UUID;

public abstract class BaseFaceCaptureActivity<T extends FaceConfig> extends BaseCameraActivity implements CameraListener, HelpUiFragment.HelpUiListener, FaceTracker.FrameListener {
    /**
     * Static, so every instance of this activity synchronizes on the same lock when clearing
     * firstFrame.
     */
    private static final Object frameLock = new Object();
    /**
     * -1 means no camera chosen yet; onCreate replaces it with the configured mode or the first
     * front-facing camera.
     */
    protected int cameraId = -1;
    protected float originalBrightness;
    protected FaceTracker faceDetector;
    /**
     * Starts true so preview frames are ignored until onCameraReady clears it.
     */
    protected boolean completed = true;
    protected boolean flashOn;
    protected boolean firstFrame = true;
    protected boolean finished; // Set once finish() has been called
    protected T configuration;
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    protected FaceAreaView faceAreaView;
    protected int cameraCount;
    /**
     * Random per activity instance and reported with every upload, so all tries in one capture
     * share it.
     */
    protected final String sessionId = UUID.randomUUID().toString();
    HelpUiFragment uiFragment;
    protected LivenessService faceService;
    protected int attemptCount = 0;
    protected int tryId = 1;

    /**
     * Passed with getFaceSizeTolerance to classifyFace when judging whether the face fits the
     * oval.
     */
    protected abstract float getTargetFaceSize();

    /**
     * Hides the camera and hint views and shows the progress container; setting completed stops
     * onFrame from sending further frames to the tracker.
     */
    protected void showPreviewOverlay() {
        FrameLayout uiContainer = findViewById(ViewIds.uiContainer);
        uiContainer.setVisibility(View.INVISIBLE);
        FrameLayout cameraContainer = findViewById(ViewIds.cameraContainer);
        cameraContainer.setVisibility(View.INVISIBLE);

        completed = true;

        FrameLayout loader = findViewById(ViewIds.progressContainer);
        loader.setVisibility(View.VISIBLE);
    }

    protected abstract float getFaceSizeTolerance();

    /**
     * Called from onFrame after the oval geometry has been set, once for each camera start.
     */
    protected abstract void onFirstFrameReady();

    protected void uploadRecordedVideo() {
        // Copied now because the callbacks below run after recording stops, and tryId may
        // have changed by then.
        final int uploadTryId = tryId;
        // The file exists only after recording stops, so the upload starts inside the save
        // callback.
        videoRecorder.stopRecording(new VideoSaveListener() {
            @Override
            public void onVideoSaved(int frames, String fileUri) {
                final File videoFile = new File(fileUri);
                if (!videoFile.exists()) {
                    return; // no recorded video to upload
                }
                faceService.setConfigurator(FaceSDK.getInstance().configuratorRef);
                // The third argument is true for every subclass except LivenessCaptureActivity;
                // isSameFace is always false for this upload.
                faceService.uploadVideo(fileUri, stopReason, !(BaseFaceCaptureActivity.this instanceof LivenessCaptureActivity), new LivenessService.LivenessCallback() {

                    @Override
                    public String getSessionId() {
                        return sessionId;
                    }

                    @Override
                    public boolean isSameFace() {
                        return false;
                    }

                    @Override
                    public int getTryId() {
                        return uploadTryId;
                    }

                    @Override
                    public void onResult(LivenessResult result) {
                        // The local file is deleted whatever the result holds, so a failed upload
                        // is not retried from disk.
                        videoFile.delete();
                    }
                });

            }
        });
    }

    /**
     * Removing first keeps only one pending run, so repeated calls do not stack timers.
     */
    protected void scheduleHintReset() {
        mainHandler.removeCallbacks(hintResetTask);
        mainHandler.postDelayed(hintResetTask, 500L);
    }

    /**
     * Reposts itself every 500 ms and keeps resetting the hint to the centering text until
     * onFaceStatus cancels it.
     */
    protected final Runnable hintResetTask = new Runnable() {
        @Override
        public void run() {
            uiFragment.setHintText(getString(StringResources.FACE_NOT_CENTERED));
            scheduleHintReset();
        }
    };

    @Override
    public void onCancel() {
        Log.debug("Click on swap button");
        uiFragment.setFlash(false);
        setLight(false);
        // Cycles through the cameras; with cameraCount 2, id 1 becomes 2 and wraps to 0.
        if (++cameraId >= cameraCount) {
            cameraId = 0;
        }
        completed = true;
        cameraFragment.switchCamera(cameraId);
    }

    /**
     * Uses the torch when the camera has one; otherwise only records the state in flashOn and
     * lights the face area view on screen, with brightness set back to the value saved in
     * onResume.
     */
    private void setLight(boolean on) {
        if (cameraFragment.isFlashAvailable()) {
            cameraFragment.setTorch(on);
        } else {
            flashOn = on;
            uiFragment.setBrightness(originalBrightness);
            faceAreaView.setLightState(on);
        }
    }

    @Override
    public void applyFlash(boolean on) {
        setLight(on);
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so that late liveness callbacks can see the activity is closing.
        finished = true;
    }

    @Override
    public boolean isFlashOn() {
        // True for either kind of light: the screen-based one tracked in flashOn or the camera
        // torch.
        return flashOn || cameraFragment.isTorchOn();
    }

    @Override
    public void onFrame(byte[] frame) {
        // Recording happens before the completed check, so frames are recorded even while
        // detection is paused.
        recordFrame(frame);
        if (completed) { // true until the camera reports ready, and again after a swap or once capture is done
            Log.debug("onFrame: Preview frame when completed already, ignoring");
            return;
        }
        if (firstFrame) {
            Log.debug("First frame arrived");
            synchronized (frameLock) {
                firstFrame = false;
            }
            // The smaller preview side is taken as width because the activity is locked to
            // portrait; a 1280x720 preview gives width 720 and height 1280.
            int width = Math.min(cameraFragment.getPreviewWidth(), cameraFragment.getPreviewHeight());
            int height = Math.max(cameraFragment.getPreviewWidth(), cameraFragment.getPreviewHeight());

            faceAreaView.setOvalGeometry(width, height, cameraFragment.getViewWidth(), cameraFragment.getViewHeight(), cameraFragment.getCameraId(), cameraFragment.getHorizontalViewAngle(),
                    cameraFragment.getFocalLength());
            uiFragment.onFaceRect(faceAreaView.getOvalRectF());
            onFirstFrameReady();
        }
        // Skips detection once the tracker is released, such as after close, back or a final
        // result.
        if (!faceDetector.isReleased() && cameraFragment.wrapBytes(frame) != null) {
            Log.debug("onFrame: put frame to Face Detector Module");
            // Passes a copy so the tracker holds its own array. Sensor orientation divided by 90
            // gives a rotation index, so 270 degrees becomes 3.
            faceDetector.detectFaces(cameraFragment.wrapBytes(Arrays.copyOf(frame, frame.length)), cameraFragment.getSensorOrientation() / 90, cameraFragment.getPreviewWidth(),
                    cameraFragment.getPreviewHeight());
        }
    }

    @Override
    public void onCameraReady(boolean success) {
        // Each camera start, including after a swap, sets the oval geometry up again on its next
        // frame.
        firstFrame = true;
        if (success) {
            scheduleHintReset();
        } else {
            // On failure the result is delivered and the tracker released; completed is still
            // cleared below.
            finishWithResult(new FaceResult.Builder().setError(new CameraError(3)).build());
            faceDetector.release();
            uiFragment.setHintText(getString(StringResources.CAMERA_ERROR));
        }
        // Help is hidden for facing 0 when there is no flash; facing 1 switches the UI flash on.
        if (cameraFragment.getCameraFacing() == 0 && !cameraFragment.isFlashAvailable()) {
            uiFragment.setHelpVisibility(View.GONE);
        } else if (cameraFragment.getCameraFacing() == 1) {
            uiFragment.setFlash(true);
            uiFragment.setHelpVisibility(View.INVISIBLE);
        } else {
            uiFragment.setHelpVisibility(View.VISIBLE);
        }
        // The nav is shown only when a configuration is present and verbose.
        uiFragment.setNavVisibility(configuration != null && configuration.isVerbose() ? View.VISIBLE : View.INVISIBLE);
        completed = false;
    }

    @Override
    public void onUiAction() {
        Log.debug("Click on close button");
        resultCode = 1;
        faceDetector.release();
        closeCapture();
    }

    @Override
    public void onBackPressed() {
        // Unlike the close button, back also broadcasts the finish request and clears the
        // session's launched flag.
        FaceSDK.getInstance().stopCapture(this);
        faceDetector.release();
        resultCode = 1;
        closeCapture();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        if (intent != null) {
            // Both extras default to true, so a missing extra does not produce an error result.
            if (!intent.getBooleanExtra("PermissionGranted", true)) {
                finishWithResult(new FaceResult.Builder().setError(new CameraError(3)).build());
            }
            if (!intent.getBooleanExtra("AnyCameraAvailable", true)) {
                finishWithResult(new FaceResult.Builder().setError(new CameraError(2)).build());
            }
            configuration = intent.getParcelableExtra("configuration");
            if (configuration != null) {
                // The configured mode is used as the camera id.
                cameraId = configuration.getMode();
            }
            faceService = new LivenessService(intent.getStringExtra("serviceUrl"));
        }

        setContentView(LayoutIds.faceFrameLayout);

        if (cameraId == -1) {
            // Picks the first front-facing camera; if there is none, cameraId stays -1.
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
        }
        faceAreaView = findViewById(ViewIds.faceAreaView);
        faceAreaView.setFaceViewVisibility(View.INVISIBLE);
        faceAreaView.setBackgroundOverlayTransparent(false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragments by tag, so they
        // are reused rather than added twice.
        cameraFragment = (CameraFragment) fragmentManager.findFragmentByTag("cameraFragmentTag");
        uiFragment = (HelpUiFragment) fragmentManager.findFragmentByTag("uiTag");

        if (cameraFragment == null) {
            cameraFragment = new CameraFragment();
            Bundle args = new Bundle();
            args.putInt("cameraID", cameraId);
            cameraFragment.setArguments(args);
            fragmentManager.beginTransaction()
                    .add(ViewIds.cameraContainer, cameraFragment, "cameraFragmentTag")
                    .commit();
        }
        if (uiFragment == null) {
            //get processor class
            if (configuration != null && configuration.getProcessorClass() != null) {
                try {
                    // The processor class needs a public no-argument constructor; any reflection
                    // failure is logged and the overlay fragment is used instead.
                    uiFragment = (HelpUiFragment) configuration.getProcessorClass().getConstructor().newInstance();
                } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                    Log.error(e);
                }
            }
            if (uiFragment == null) {
                uiFragment = new OverlayUiFragment();
            }
            Bundle args = new Bundle();
            // The help text animation is enabled only in strict mode.
            args.putBoolean("showHelpTextAnimation", configuration != null && configuration.isStrict());
            uiFragment.setArguments(args);
            fragmentManager.beginTransaction()
                    .add(ViewIds.uiContainer, uiFragment, "uiTag")
                    .commit();
        }

        faceDetector = new FaceTracker(getApplicationContext(), this);

        cameraCount = Camera.getNumberOfCameras();

        frameCount = 0;
        cameraFragment.setFpsLimited(true);
        cameraFragment.setRequestedSize(1280, 720);
        cameraFragment.setSizeMode(3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending hint and restart tasks so they cannot touch the UI after destroy.
        mainHandler.removeCallbacksAndMessages(null);
        faceDetector.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Puts back the brightness saved in onResume, undoing any change made while the capture
        // was shown.
        params.screenBrightness = originalBrightness;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        originalBrightness = getWindow().getAttributes().screenBrightness;
    }

    /**
     * Posted by onFaceStatus and run 3 seconds after the last status other than 3, which restarts
     * the hint loop.
     */
    private final Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            scheduleHintReset();
        }
    };

    public int evaluateFace(Face face) {
        // Both turn angles must stay within 8 degrees: eulerY -10 returns 5, while eulerY 7 with
        // eulerZ -3 goes on to classifyFace.
        if (Math.abs(face.getEulerY()) > 8 || Math.abs(face.getEulerZ()) > 8) {
            return 5; // head is turned, ask to look straight
        }
        faceAreaView.setFace(face);
        return faceAreaView.classifyFace(face, getTargetFaceSize(), getFaceSizeTolerance());
    }

    public void onFaceStatus(int status) {
        // Status 3 (no face) leaves the hint loop running; any other status stops it and restarts
        // it 3 seconds later, so it resumes only after the status updates stop.
        if (status != 3) {
            mainHandler.removeCallbacks(hintResetTask);
            mainHandler.removeCallbacks(restartTask);
            mainHandler.postDelayed(restartTask, 3000);
        }
        faceAreaView.setFaceIntoFrame(status == 2);
        switch (status) {
            case 3:
                Log.debug("No face found");
                return;
            case 0:
                Log.debug("Face too big, move away");
                uiFragment.setHintText(getString(StringResources.FACE_TOO_BIG));
                break;
            case 1:
                Log.debug("Move closer");
                uiFragment.setHintText(getString(StringResources.MOVE_CLOSER));
                break;
            case 2:
                Log.debug("Face OK, incrementing successful count");
                uiFragment.clearHint();
                uiFragment.setHintText(getString(StringResources.FACE_OK));
                break;
            case 4:
                Log.debug("Face not centered");
                uiFragment.setHintText(getString(StringResources.FACE_NOT_CENTERED));
                break;
            case 5:
                Log.debug("Look straight");
                uiFragment.setHintText(getString(StringResources.LOOK_STRAIGHT));
        }
    }

    protected void finishWithResult(FaceResult result) {
        FaceSdkSession session = FaceSDK.getInstance();
        // The listener is notified at most once; it is cleared afterwards so a later call delivers
        // nothing.
        if (session.resultListener != null) {
            session.resultListener.onResult(result);
        }

        session.resultListener = null;
        session.isLaunched = false;

        finish();
    }
}
