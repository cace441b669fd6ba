package com.ralnevio.facesdk.detector;

import com.google.android.gms.vision.face.FaceDetector;
import com.ralnevio.common.util.Log;

abstract class BaseFaceDetector {

    private boolean released = false;

    protected FaceDetector detector;

    /**
     * Also counts as released whenever detector.isOperational() is false, so release() then
     * skips detector.release().
     */
    public boolean isReleased() {
        return released || !detector.isOperational();
    }

    public void release() {
        Log.debug("Release face detector");
        // A second call only logs and returns.
        if (isReleased()) {
            return;
        }
        detector.release();
        released = true;
    }
}
