/*
 * Sets the tracker's stable flag when its delayed post finally runs.
 */
package com.ralnevio.facesdk.detector;

class ArmRunnable implements Runnable {
    final FaceTracker tracker;

    ArmRunnable(FaceTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.stable = true;
    }
}
