/*
 * Turns one Face into a JSON object with a fixed JPG format tag, the face's index as type, and its
 * JPEG bytes as unwrapped Base64.
 */
package com.ralnevio.facesdk.service;

import android.util.Base64;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.model.Face;

final class ImageJson {
    private final Face image;

    ImageJson(Face image) {
        this.image = image;
    }

    @Nullable
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("format", ".JPG");
            json.put("type", image.getIndex());
            json.put("data", Base64.encodeToString(image.getJpegBytes(), Base64.NO_WRAP));

            return json;
        } catch (Exception e) {
            Log.error(e);
        }
        return null;
    }
}
