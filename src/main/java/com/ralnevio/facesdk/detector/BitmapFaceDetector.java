package com.ralnevio.facesdk.detector;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.List;

public final class BitmapFaceDetector extends BaseFaceDetector {

    public BitmapFaceDetector(Context context) {
        com.google.android.gms.vision.face.FaceDetector.Builder builder = new com.google.android.gms.vision.face.FaceDetector.Builder(context);
        builder.setMinFaceSize(0.4f)
                .setTrackingEnabled(true)
                .setLandmarkType(1)
                .setClassificationType(1)
                .setMode(1);

        this.detector = builder.build();
    }

    /**
     * Returns null when no face is found or detector.isOperational() is false. Otherwise it
     * returns getLandmarks() of the first face only.
     */
    public List<com.google.android.gms.vision.face.Landmark> detect(Bitmap bitmap) {
        com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder()
                .setBitmap(bitmap)
                .build();

        SparseArray<com.google.android.gms.vision.face.Face> faces = new SparseArray<> ();
        if (detector != null && detector.isOperational())
            faces = detector.detect(frame);

        if (faces == null || faces.size() <= 0) {
            return null;
        }
        else {
            com.google.android.gms.vision.face.Face face = faces.valueAt(0);
            return face.getLandmarks();
        }
    }
}
