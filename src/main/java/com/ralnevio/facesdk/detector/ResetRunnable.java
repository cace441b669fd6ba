/*
 * Posts state 3 to a tracker's listener, the state processFrame sends when a frame has no face.
 */
package com.ralnevio.facesdk.detector;

class ResetRunnable implements Runnable {
    final FaceTracker tracker;

    ResetRunnable(FaceTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        FaceTracker.dispatchState(tracker, 3);
    }
}
