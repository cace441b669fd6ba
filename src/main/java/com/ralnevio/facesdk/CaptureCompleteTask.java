/*
 * Runnable that calls zoomTo2x on the given LivenessCaptureActivity when run.
 */
package com.ralnevio.facesdk;

class CaptureCompleteTask implements Runnable {
    final LivenessCaptureActivity activity;

    CaptureCompleteTask(LivenessCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.zoomTo2x();
    }
}
