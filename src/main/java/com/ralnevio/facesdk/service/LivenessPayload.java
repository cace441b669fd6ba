/*
 * Gathers two images, a session guid and try number, face landmarks and device readings, then
 * buildPayload packs them into one byte array. In that array each image and a JSON metadata block
 * are each preceded by a four-byte little-endian length. Fields are package-private and set
 * directly by the caller before buildPayload. image1 and image2 must be non-null. Landmark lists
 * may be null or empty, and are then left out of the JSON.
 */
package com.ralnevio.facesdk.service;

import android.os.Build;

import com.google.android.gms.vision.face.Landmark;
import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.FaceSDK;
import com.ralnevio.facesdk.LivenessCaptureActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LivenessPayload {
    byte[] image1;
    byte[] image2;

    String guid;
    int tryId;

    List<Landmark> landmarksNormal;
    List<Landmark> landmarksScaled;
    int displayBrightness;
    int batteryLevel;
    /**
     * Defaults to true and is written to the metadata as the cft flag.
     */
    boolean cftEnabled = true;

    /**
     * Encodes an int as four bytes, lowest byte first; for example, 300 becomes 2C 01 00 00.
     */
    private byte[] toLittleEndian(int length) {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(length);
        return buffer.array();
    }

    /**
     * Maps each landmark's numeric type 0 to 11 to a name and writes it with its x and y position.
     * Any other type number leaves the name null, and JSONObject.put with null removes the key, so
     * that entry carries only x and y.
     */
    JSONArray landmarksToJson(List<Landmark> landmarks) throws JSONException {
        JSONArray jsonLandmarks = new JSONArray();
        for (Landmark landmark : landmarks) {
            JSONObject jsonMark = new JSONObject();

            String jsonPartType = null;
            switch (landmark.getType()) {
                case 0:
                    jsonPartType =  "BOTTOM_MOUTH";
                    break;
                case 1:
                    jsonPartType =  "LEFT_CHEEK";
                    break;
                case 2:
                    jsonPartType =  "LEFT_EAR_TIP";
                    break;
                case 3:
                    jsonPartType =  "LEFT_EAR";
                    break;
                case 4:
                    jsonPartType =  "LEFT_EYE";
                    break;
                case 5:
                    jsonPartType =  "LEFT_MOUTH";
                    break;
                case 6:
                    jsonPartType =  "NOSE_BASE";
                    break;
                case 7:
                    jsonPartType =  "RIGHT_CHEEK";
                    break;
                case 8:
                    jsonPartType =  "RIGHT_EAR_TIP";
                    break;
                case 9:
                    jsonPartType =  "RIGHT_EAR";
                    break;
                case 10:
                    jsonPartType =  "RIGHT_EYE";
                    break;
                case 11:
                    jsonPartType =  "RIGHT_MOUTH";
                    break;
            }

            jsonMark.put("type", jsonPartType);
            jsonMark.put("x", landmark.getPosition().x);
            jsonMark.put("y", landmark.getPosition().y);
            jsonLandmarks.put(jsonMark);
        }

        return jsonLandmarks;
    }

    byte[] buildPayload() {
        // The lengths are read first, so a null image fails here with a NullPointerException
        // before any JSON is built.
        byte[] image1Size = toLittleEndian(image1.length);
        byte[] image2Size = toLittleEndian(image2.length);

        JSONObject json = new JSONObject();
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("cft", cftEnabled);
            metadata.put("platform", "Android");
            metadata.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            metadata.put("sdkVersion", FaceSDK.getInstance().getVersion());
            metadata.put("hostAppVersion", LivenessCaptureActivity.appVersion);
            metadata.put("hostAppId", LivenessCaptureActivity.appPackage);
            metadata.put("deviceModel", Build.MODEL);
            metadata.put("displayBrightness", displayBrightness);
            metadata.put("batteryLevel", batteryLevel);
            json.put("metadata", metadata);

            // Null or empty lists are omitted rather than sent as empty arrays.
            if (landmarksNormal != null && landmarksNormal.size() > 0) {
                json.put("landmarksNormal", landmarksToJson(landmarksNormal));
            }
            if (landmarksScaled != null && landmarksScaled.size() > 0) {
                json.put("landmarksScaled", landmarksToJson(landmarksScaled));
            }
            json.put("guid", guid);
            // try_id is sent as a string, not a number.
            json.put("try_id", String.valueOf(tryId));
        } catch ( Exception e ) {
            Log.error(e);
        }

        // Layout: [len][image1][len][image2][len][json], lengths as little-endian ints
        byte[] jsonBytes = json.toString().getBytes();
        byte[] jsonSize = toLittleEndian(jsonBytes.length);
        // The size is three 4-byte headers plus the data. For example, images of 1000 and 2000
        // bytes with 150 bytes of JSON give 12 + 3150 = 3162 bytes.
        ByteBuffer buffer = ByteBuffer.wrap(
                new byte[image1Size.length + image1.length + image2Size.length + image2.length + jsonSize.length + jsonBytes.length]
        );
        buffer.put(image1Size);
        buffer.put(image1);
        buffer.put(image2Size);
        buffer.put(image2);
        buffer.put(jsonSize);
        buffer.put(jsonBytes);

        byte[] raw = buffer.array();

        // XOR the whole payload with a repeating key
        byte[] key = PayloadKey.getKey().getBytes();
        byte[] result = new byte[raw.length];
        // i % key.length cycles through the key; with a 4-byte key, payload byte 5 is combined
        // with key byte 1.
        for (int i = 0; i < raw.length; i++) {
            result[i] = (byte) (raw[i] ^ key[i % key.length]);
        }

        return result;
    }
}
