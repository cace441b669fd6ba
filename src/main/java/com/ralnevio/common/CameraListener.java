package com.ralnevio.common;

/**
 * Receives camera output and readiness. BaseCameraFragment casts the hosting activity to this type
 * when it attaches.
 */
public interface CameraListener
{
    /**
     * This notifier is called when a preview frame or a taken picture is available. If you need to
     * hold this data longer than this method execution, make sure you copy (clone) it.
     *
     * @param data Array holding frame data. Preview frame arrays are reused as buffers for next
     * frames, so do not store them.
     */
    void onFrame(byte[] data);

    /**
     * This notifier is called when the camera preview has been started.
     *
     * @param cameraOpened Shows if camera is in usable state.
     */
    void onCameraReady(boolean cameraOpened);
}
