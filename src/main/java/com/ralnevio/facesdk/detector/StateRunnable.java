/*
 * Carries one evaluated state from the detection thread to dispatchState on the main thread.
 */
package com.ralnevio.facesdk.detector;

class StateRunnable implements Runnable {
    final int state;
    final FaceTracker tracker;

    StateRunnable(FaceTracker tracker, int state) {
        this.tracker = tracker;
        this.state = state;
    }

    @Override
    public void run() {
        FaceTracker.dispatchState(tracker, state);
    }
}
