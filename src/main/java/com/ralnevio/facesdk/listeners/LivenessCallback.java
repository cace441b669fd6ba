/*
 * Receives one MatchResponse through its single onResult method.
 */
package com.ralnevio.facesdk.listeners;

import com.ralnevio.facesdk.model.result.MatchResponse;

public interface LivenessCallback {
    void onResult(MatchResponse response);
}
