/*
 * Liveness service callback for a LivenessCaptureActivity. It supplies the session id, try id and
 * same-face flag, and decides from each result whether to deliver it, allow a retry or report an
 * attempt error.
 */
package com.ralnevio.facesdk;

import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.model.result.LivenessResult;
import com.ralnevio.facesdk.service.LivenessService;

class LivenessResultCallback implements LivenessService.LivenessCallback {
    final LivenessCaptureActivity activity;
    final boolean sameFace;

    LivenessResultCallback(LivenessCaptureActivity activity, boolean sameFace) {
        this.activity = activity;
        this.sameFace = sameFace;
    }

    @Override
    public String getSessionId() {
        return activity.sessionId;
    }

    @Override
    public boolean isSameFace() {
        return sameFace;
    }

    @Override
    public int getTryId() {
        // Read at call time, so it reports whatever try the activity is on when the service asks.
        return activity.tryId;
    }

    @Override
    public void onResult(LivenessResult result) {
        // Results that arrive when the activity is no longer waiting are dropped.
        if (!activity.resultPending) {
            return;
        }
        activity.lastResult = result;
        // finished when the status is 0 or the error code is 8 or 4
        boolean done = activity.lastResult.getStatus() == 0
                || activity.lastResult.getError() != null
                && (activity.lastResult.getError().getCode() == 8
                || activity.lastResult.getError().getCode() == 4);

        if (done) {
            activity.faceDetector.release();
        }

        if (activity.finished) {
            Log.debug("Activity has already finished");
        } else if (done) {
            activity.deliverResult(result);
        } else {
            // When the result is not final, the activity either shows results for another attempt
            // or, once no retries remain, delivers an attempt error built from this result.
            if (activity.canRetry()) {
                activity.showResults();
            } else {
                activity.deliverResult(activity.buildAttemptError(result));
            }
        }
    }
}
