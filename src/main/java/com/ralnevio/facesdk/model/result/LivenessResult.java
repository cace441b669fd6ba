package com.ralnevio.facesdk.model.result;

import android.graphics.Bitmap;

import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.error.SessionError;

import org.json.JSONObject;

/**
 * The type Liveness result.
 */
public final class LivenessResult {

    private SessionError error;
    private Bitmap[] bitmaps;
    private int status = 1;
    private String name;

    private LivenessResult() {
    }

    /**
     * Gets first bitmap.
     *
     * @return the first bitmap
     */
    public Bitmap getFirstBitmap() {
        // Null when no bitmaps were set or the array is empty.
        return bitmaps != null && bitmaps.length >= 1 ? bitmaps[0] : null;
    }

    /**
     * Gets error.
     *
     * @return the error
     */
    public SessionError getError() {
        return error;
    }

    /**
     * Gets status.
     *
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * The type Builder.
     */
    public static class Builder {

        private LivenessResult result;

        /**
         * Sets error.
         *
         * @param error the error
         * @return the error
         */
        public Builder setError(SessionError error) {
            result = new LivenessResult();
            result.error = error;
            return this;
        }

        /**
         * Parse json builder.
         *
         * @param json the json
         * @return the builder
         */
        public Builder parseJson(String json) {
            LivenessResult tempResult = new LivenessResult();
            // A missing or empty body gives session error 7 with status 1.
            if (json == null || json.isEmpty()) {
                tempResult.error = new SessionError(7);
            } else {
                try {
                    JSONObject jsonResult = new JSONObject(json);
                    LivenessResult livenessResult = new LivenessResult();
                    JSONObject results = jsonResult.optJSONObject("results");
                    // Without a "results" object the result has no error and keeps status 1.
                    if (results != null) {
                        livenessResult.status = results.optInt("livenessStatus", 1);
                    }
                    tempResult = livenessResult;
                } catch (Exception e) {
                    // Malformed JSON gives session error 7 carrying the parser message. The status
                    // stays 1.
                    tempResult.error = new SessionError(7, e.getMessage());
                    Log.error(e);
                }
            }
            result = tempResult;
            return this;
        }

        /**
         * Sets values.
         *
         * @param name    the name
         * @param status  the status
         * @param error   the error
         * @param bitmaps the bitmaps
         * @return the values
         */
        public Builder setValues(String name,
                                 int status,
                                 SessionError error,
                                 Bitmap[] bitmaps) {
            // Replaces any earlier result entirely rather than merging into it.
            result = new LivenessResult();
            result.name = name;
            result.bitmaps = bitmaps;
            result.status = status;
            result.error = error;
            return this;
        }

        /**
         * Sets name and error.
         *
         * @param name  the name
         * @param error the error
         * @return the name and error
         */
        public Builder setNameAndError(String name, SessionError error) {
            // setError must run first, because it creates the result that the name is written
            // into.
            setError(error);
            result.name = name;
            return this;
        }

        /**
         * Build liveness result.
         *
         * @return the liveness result
         */
        public LivenessResult build() {
            // Null if no setter or parse method was called.
            return result;
        }
    }
}
