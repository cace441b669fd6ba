package com.ralnevio.facesdk.config2;

import java.util.List;

import org.json.JSONObject;

import com.ralnevio.facesdk.model.Face;

/**
 * Holds the faces to check and a threshold, 0.75 unless the second constructor supplies one. The
 * list is kept and returned as passed, not copied.
 */
public final class FaceDetectionConfig {
    private float threshold = 0.75f;
    private final List<Face> items;
    private JSONObject extras;

    public FaceDetectionConfig(List<Face> items) {
        this.items = items;
    }

    public FaceDetectionConfig(List<Face> items, float threshold) {
        this.items = items;
        this.threshold = threshold;
    }

    /**
     * Extra data attached to this config
     *
     * @return JSONObject
     */
    public JSONObject getExtras() {
        // Null until setExtras is called.
        return extras;
    }

    public List<Face> getItems() {
        return items;
    }

    public float getThreshold() {
        return threshold;
    }

    /**
     * Set extra data
     *
     * @param extras any data attached to this config
     */
    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }
}
