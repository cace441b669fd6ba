/*
 * Runs a face capture screen on top of the shared capture activity. Once the base reports a good
 * frame, it stops detection, shows the preview overlay, turns the raw preview bytes into a
 * JPEG-backed bitmap and returns it to the client as a FaceResult. Closing the UI or pressing back
 * returns a CameraError instead. Recording starts when the camera is ready, and on destroy the
 * recording is handed over for upload and then stopped.
 */
package com.ralnevio.facesdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.ralnevio.common.image.VideoRecorder;
import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.config.TrackingConfig;
import com.ralnevio.facesdk.error.CameraError;
import com.ralnevio.facesdk.image.ImageData;
import com.ralnevio.facesdk.image.ImageDecoder;
import com.ralnevio.facesdk.model.Face;
import com.ralnevio.facesdk.model.result.FaceResult;
import com.ralnevio.facesdk.ui.LoadingUiFragment;

import java.io.File;

public final class FaceCaptureActivity extends BaseFaceCaptureActivity<TrackingConfig> {

    @Override
    protected float getFaceSizeTolerance() {
        return 1;
    }

    @Override
    protected float getTargetFaceSize() {
        return 0.75f;
    }

    @Override
    protected void onFirstFrameReady() {
        //do nothing
    }

    @Override
    public void onFrameReady(byte[] bestFrame) {
        Log.debug("OK passed threshold, sending to process");
        completed = true;
        faceDetector.stop();
        // UI changes go through mainHandler, while the decoding and compression below run on
        // whatever thread called this method.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showPreviewOverlay();
            }
        });
        // The preview bytes are decoded with the preview size and sensor orientation, scaled by
        // 0.75, compressed at JPEG quality 80 and read back as the Bitmap held by the Face.
        ImageData imageData = ImageDecoder.decodeFrame(
                bestFrame,
                cameraFragment.getPreviewWidth(),
                cameraFragment.getPreviewHeight(),
                cameraFragment.getSensorOrientation()
        );
        imageData = ImageDecoder.scale(imageData, 0.75f);
        byte[] jpeg = ImageDecoder.compressJpeg(imageData, 80);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        final Face face = new Face(3, bitmap);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.debug("Notify client with face results");
                finishWithResult(new FaceResult.Builder().setFace(face).build());
            }
        });
    }

    @Override
    public void onCameraReady(boolean success) {
        super.onCameraReady(success);
        // Recording starts after the base handling, whether or not success is true.
        startRecording();
    }

    @Override
    public void onUiAction() {
        super.onUiAction();
        // Closing the UI ends the session with CameraError(1), the same result as pressing back.
        finishWithResult(new FaceResult.Builder().setError(new CameraError(1)).build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithResult(new FaceResult.Builder().setError(new CameraError(1)).build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        videoRecorder = new VideoRecorder(this, true, new File(getFilesDir(), "FaceVideo").getPath());
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Recording defaults to on when the extra is absent; with no intent, doRecordVideo
            // keeps its prior value.
            doRecordVideo = intent.getBooleanExtra("DoRecordLiveness", true);
        }
        // A LoadingUiFragment fills the fragment container for this screen.
        LoadingUiFragment loadingUiFragment = new LoadingUiFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.fragmentContainer, loadingUiFragment)
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the video over for upload before recording stops.
        uploadRecordedVideo();
        stopRecording();
    }
}
