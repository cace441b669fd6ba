package com.ralnevio.facesdk.detector;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.List;

public final class BitmapFaceDetector extends BaseFaceDetector {

    public BitmapFaceDetector(Context context) {
        com.google.android.gms.vision.c.c_2.a builder = new com.google.android.gms.vision.c.c_2.a(context);
        builder.d(0.4f)
                .f(true)
                .e(1)
                .c(1)
                .b(1);

        this.detector = builder.a();
    }

    /**
     * Returns null when no face is found or detector.c() is false. Otherwise it returns e() of the
     * first face only.
     */
    public List<com.google.android.gms.vision.c.d_2> detect(Bitmap bitmap) {
        com.google.android.gms.vision.b_2 frame = new com.google.android.gms.vision.b_2.a()
                .b(bitmap)
                .a();

        SparseArray<com.google.android.gms.vision.c.b_2> faces = new SparseArray<> ();
        if (detector != null && detector.c())
            faces = detector.b(frame);

        if (faces == null || faces.size() <= 0) {
            return null;
        }
        else {
            com.google.android.gms.vision.c.b_2 face = faces.valueAt(0);
            return face.e();
        }
    }
}
