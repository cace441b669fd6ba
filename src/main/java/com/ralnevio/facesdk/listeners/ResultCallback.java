/*
 * Receives one FaceResult through its single onResult method.
 */
package com.ralnevio.facesdk.listeners;

import com.ralnevio.facesdk.model.result.FaceResult;

public interface ResultCallback {

    void onResult(FaceResult result);
}
