/*
 * Finds faces in a single Bitmap with a Play Services vision FaceDetector and returns the
 * landmarks of one of them. The constructor builds the detector once, with tracking on and fixed
 * landmark type, classification type and mode, and the base class's release() frees it.
 */
package com.ralnevio.facesdk.detector;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.util.List;

public final class BitmapFaceDetector extends BaseFaceDetector {

    public BitmapFaceDetector(Context context) {
        FaceDetector.Builder builder = new FaceDetector.Builder(context);
        // Faces narrower than 0.4 of the image width are not reported.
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
    public List<Landmark> detect(Bitmap bitmap) {
        Frame frame = new Frame.Builder()
                .setBitmap(bitmap)
                .build();

        // Starting from an empty array means an unusable detector falls through to the null result
        // rather than leaving faces unset.
        SparseArray<Face> faces = new SparseArray<> ();
        if (detector != null && detector.isOperational())
            faces = detector.detect(frame);

        if (faces == null || faces.size() <= 0) {
            return null;
        }
        else {
            // SparseArray keeps keys sorted, so this is the face with the lowest tracking id.
            Face face = faces.valueAt(0);
            return face.getLandmarks();
        }
    }
}
