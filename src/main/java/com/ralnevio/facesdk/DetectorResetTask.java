/*
 * Runnable that resets the given activity's face tracker when run.
 */
package com.ralnevio.facesdk;

class DetectorResetTask implements Runnable {
    final LivenessCaptureActivity activity;

    DetectorResetTask(LivenessCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.faceDetector.reset();
    }
}
