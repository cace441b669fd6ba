package com.ralnevio.facesdk.model.result;

import com.ralnevio.facesdk.error.CameraError;
import com.ralnevio.facesdk.model.Face;

/**
 * The type Face result.
 */
public final class FaceResult {
    private Face face;
    private CameraError error;

    private FaceResult() {
    }

    /**
     * Gets error.
     *
     * @return the error
     */
    public CameraError getError() {
        return error;
    }

    /**
     * Gets face.
     *
     * @return the face
     */
    public Face getFace() {
        return face;
    }

    /**
     * The type Builder.
     */
    public static class Builder {
        /**
         * Each setter creates a fresh FaceResult, so only the last setter call survives. build()
         * before any setter returns null.
         */
        private FaceResult result;

        /**
         * Sets error.
         *
         * @param error the error
         * @return the error
         */
        public Builder setError(CameraError error) {
            result = new FaceResult();
            result.error = error;
            return this;
        }

        /**
         * Sets face.
         *
         * @param face the face
         * @return the face
         */
        public Builder setFace(Face face) {
            result = new FaceResult();
            result.face = face;
            return this;
        }

        /**
         * Build face result.
         *
         * @return the face result
         */
        public FaceResult build() {
            return result;
        }
    }
}
