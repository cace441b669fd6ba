package com.ralnevio.facesdk;

class DetectorStopTask implements Runnable {
    final LivenessCaptureActivity activity;

    DetectorStopTask(LivenessCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Resets the detector but does not release it.
        activity.faceDetector.reset();
    }
}
