/*
 * Receives one LivenessResult through its single onResult method.
 */
package com.ralnevio.facesdk.listeners;

import com.ralnevio.facesdk.model.result.LivenessResult;

public interface FaceCallback {
    void onResult(LivenessResult response);
}
