/*
 * Liveness call built on ApiRequest. buildPayload scales and compresses two bitmaps to the target
 * height and runs face detection on both to get landmarks. It also reads screen brightness and
 * battery level, then hands everything to LivenessPayload to produce the request body. parseError
 * reads a numeric code from the server's JSON and reports a non-zero code as a ServerError.
 */
package com.ralnevio.facesdk.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

import com.ralnevio.common.error.BaseError;
import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.detector.BitmapFaceDetector;
import com.ralnevio.facesdk.image.ImageDecoder;
import com.ralnevio.facesdk.net.ConnectionConfigurator;

final class LivenessRequest extends ApiRequest {

    LivenessRequest(String url, ConnectionConfigurator configurator) {
        super(url, configurator);
    }

    /**
     * Scales by resolution divided by the bitmap's height; for example, a 1280-high image with
     * resolution 640 gets factor 0.5. A bitmap already at that height is not scaled. Either way,
     * the result goes to ImageDecoder.compress with 80.
     */
    private byte[] scaleAndCompress(Bitmap asset, int resolution) {
        Bitmap scaled = resolution != asset.getHeight() ? ImageDecoder.scale(asset, resolution / (float)asset.getHeight()) : asset;
        Log.info("Image size after scale: " + scaled.getHeight() + "x" + scaled.getWidth());
        return ImageDecoder.compress(scaled, 80);
    }

    @Override
    protected BaseError parseError(JSONObject from) {
        // optInt gives 0 when code is absent or not numeric, so 0 means no error.
        int code = from.optInt("code");
        if (code == 0) {
            return null;
        }

        return new ServerError(code);
    }

    byte[] buildPayload(Context context, Bitmap image1, Bitmap image2, int resolution, String guid, int tryId, boolean cft) {
        LivenessPayload payload = new LivenessPayload();
        payload.image1 = scaleAndCompress(image1, resolution);
        payload.image2 = scaleAndCompress(image2, resolution);
        payload.guid = guid;
        payload.tryId = tryId;
        payload.cftEnabled = cft;

        BitmapFaceDetector faceDetector = new BitmapFaceDetector(context);
        // Landmarks are taken from the original bitmaps, not from the scaled copies placed in the
        // payload.
        payload.landmarksNormal = faceDetector.detect(image1);
        payload.landmarksScaled = faceDetector.detect(image2);

        int displayBrightness = -1;
        if(context != null) {
            // Converts the 0 to 255 setting to a truncated percentage; for example, 128 gives 50.
            // A missing setting returns -1, and -1 / 255.0 * 100 truncates to 0, so the payload
            // shows 0 rather than -1.
            displayBrightness = (int) ((Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1) / 255.0) * 100);
        }
        payload.displayBrightness = displayBrightness;
        // API 21 and later read the capacity directly. Older versions read the sticky
        // battery-changed broadcast, registering a null receiver just to fetch its last intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            payload.batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent intent = context.registerReceiver(null, iFilter);
            int level = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
            // For example, level 45 with scale 50 gives 0.9, stored as 90.
            double batteryPct = level / (double) scale;
            payload.batteryLevel = (int) (batteryPct * 100);
        }

        // Released once both bitmaps have been run through detection.
        faceDetector.release();
        return payload.buildPayload();
    }
}
