/*
 * Serializes a FaceDetectionConfig into a JSON string. The string holds an images array built from
 * each non-null Face via ImageJson, the similarity threshold, and the extras as metadata when
 * present. Each image gets a running index and, when the extras supply one, an age.
 */
package com.ralnevio.facesdk.service;

import androidx.annotation.Nullable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.config2.FaceDetectionConfig;
import com.ralnevio.facesdk.model.Face;

final class ResultJson {
    private final FaceDetectionConfig source;

    ResultJson(FaceDetectionConfig source) {
        this.source = source;
    }

    @Nullable
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            List<Face> items = source.getItems();
            JSONObject extras = source.getExtras();
            int index = 0;
            float threshold = source.getThreshold();

            if(items != null) {
                for (Face item : items) {
                    // Skipped null entries do not use up an index, so indices stay consecutive
                    // from 0.
                    if(item == null) continue;

                    Object age = extras != null ? extras.opt("age") : null;
                    Object ageAtIssue = extras != null ? extras.opt("ageAtIssue") : null;

                    // Image types 1 and 2 take the age at issue instead of the age
                    if ((item.getIndex() == 2) || (item.getIndex() == 1)) {
                        // For these types, a missing ageAtIssue means no age is written at all,
                        // even when age exists.
                        age = ageAtIssue != null ? ageAtIssue : null;
                    }

                    ImageJson imageJson = new ImageJson(item);
                    JSONObject faceJson = imageJson.toJson();

                    // If ImageJson returned null, this put throws. The outer catch then turns the
                    // whole document into a null result.
                    faceJson.put("index", index++);
                    if (age != null) {
                        faceJson.put("age", age);
                    }

                    array.put(faceJson);
                }
            }
            json.put("images", array);
            json.put("similarityThreshold", threshold);
            if (extras != null) {
                json.put("metadata", extras);
            }
            return json.toString();
        } catch (Exception e) {
            // Any failure yields null, never partial JSON.
            Log.error(e);
            return null;
        }
    }
}
