package com.ralnevio.common;

import android.hardware.Camera.CameraInfo;

import com.ralnevio.common.image.VideoRecorder;

/**
 * Camera screen that can record the camera frames into a session video.
 */
public abstract class BaseCameraActivity extends BaseActivity
{
    protected CameraFragment cameraFragment;
    protected VideoRecorder videoRecorder;
    protected int resultCode;
    protected int frameCount;
    /**
     * Frames reach the recording only while this is set.
     */
    protected boolean doRecordVideo;
    /**
     * Why the recording ended, as the upload tags it: 0 default, 1 aborted, 2 timeout, 3 inactive.
     */
    protected int stopReason;

    /**
     * The sensor orientation gives FrameData's mode: a quarter turn (0), a half turn (1) or none
     * (2). Front camera frames are mirrored.
     */
    protected void recordFrame(byte[] frame)
    {
        if (!doRecordVideo || videoRecorder == null)
        {
            return;
        }
        frameCount++;
        int orientation = cameraFragment.getSensorOrientation();
        int mode = orientation == 180 ? 1 : orientation == 0 ? 2 : 0;
        videoRecorder.recordFrame(frame, cameraFragment.getPreviewWidth(), cameraFragment.getPreviewHeight(), mode,
                                  cameraFragment.getCameraFacing() == CameraInfo.CAMERA_FACING_FRONT);
    }

    protected void startRecording()
    {
        if (videoRecorder != null)
        {
            videoRecorder.startRecording();
        }
    }

    protected void stopRecording()
    {
        if (videoRecorder != null)
        {
            videoRecorder.stopRecording();
        }
    }

    /**
     * Closed by the user: the recording ends as aborted. The screen finishes once it has handed
     * over its result.
     */
    protected void closeCapture()
    {
        stopReason = 1;
        stopRecording();
        setResult(resultCode);
    }
}
