// Stand-in for Google Play services' face detector (vision API): the README names it.
// It finds no real face: it takes the largest bright region of the frame's luminance as the
// face, which is enough for a lit face before a darker background and for synthetic frames.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceDetector {
    /** Where each landmark sits, as {x, y} fractions of the face's box, indexed by type. */
    private static final float[][] LANDMARK_PLACES = {
        {0.50f, 0.80f}, // BOTTOM_MOUTH
        {0.25f, 0.60f}, // LEFT_CHEEK
        {0.00f, 0.30f}, // LEFT_EAR_TIP
        {0.00f, 0.45f}, // LEFT_EAR
        {0.30f, 0.35f}, // LEFT_EYE
        {0.35f, 0.75f}, // LEFT_MOUTH
        {0.50f, 0.60f}, // NOSE_BASE
        {0.75f, 0.60f}, // RIGHT_CHEEK
        {1.00f, 0.30f}, // RIGHT_EAR_TIP
        {1.00f, 0.45f}, // RIGHT_EAR
        {0.70f, 0.35f}, // RIGHT_EYE
        {0.65f, 0.75f}, // RIGHT_MOUTH
    };

    private final float minFaceSize;
    private final boolean trackingEnabled;
    private final boolean allLandmarks;
    private volatile boolean released;

    private boolean tracking;
    private int currentId = -1;

    private FaceDetector(Builder builder) {
        minFaceSize = builder.minFaceSize;
        trackingEnabled = builder.trackingEnabled;
        allLandmarks = builder.landmarkType == 1;
    }

    /** True until release(). */
    public boolean isOperational() {
        return !released;
    }

    public void release() {
        released = true;
    }

    /**
     * Returns the face found in the frame, keyed by its tracking id, or an empty array when
     * there is none or the detector is released. The id stays the same while consecutive calls
     * find a face and goes up by one after a call that finds none (or on every face when
     * tracking is off).
     */
    public synchronized SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        if (released) {
            return faces;
        }
        float[] box = findFace(frame.getLuminance(), frame.getWidth(), frame.getHeight(),
                frame.getRotation(), minFaceSize);
        if (box == null) {
            tracking = false;
            return faces;
        }
        if (!tracking || !trackingEnabled) {
            currentId++;
        }
        tracking = true;

        List<Landmark> landmarks = Collections.emptyList();
        if (allLandmarks) {
            landmarks = new ArrayList<>();
            for (int type = 0; type < LANDMARK_PLACES.length; type++) {
                landmarks.add(new Landmark(new PointF(box[0] + LANDMARK_PLACES[type][0] * box[2],
                        box[1] + LANDMARK_PLACES[type][1] * box[3]), type));
            }
        }
        faces.put(currentId, new Face(currentId, new PointF(box[0], box[1]), box[2], box[3],
                0f, box[4], landmarks));
        return faces;
    }

    /**
     * Finds the largest bright region of a luminance plane (width x height, row by row, as
     * delivered) and returns {left, top, width, height, roll} of it in the upright image that
     * rotation (quarter turns clockwise) gives, or null when there is no bright pixel or the
     * region's upright width is below minFaceSize times the upright image's width.
     *
     * Bright means strictly above the mean luminance of the frame. Pixels are sampled every
     * step-th column and row, with step chosen so the longer side has at most 320 samples (4 for
     * 1280x720), and regions are 4-connected on that grid, so the box is exact to within step.
     * Roll is the angle in degrees between the vertical and the principal axis of the region
     * (from its second central moments), positive when the top leans left, i.e. the region is
     * turned counter-clockwise as seen.
     */
    static float[] findFace(byte[] luma, int width, int height, int rotation, float minFaceSize) {
        int step = Math.max(1, (Math.max(width, height) + 319) / 320);
        int cols = (width + step - 1) / step;
        int rows = (height + step - 1) / step;
        int[] samples = new int[cols * rows];
        long sum = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int value = luma[r * step * width + c * step] & 0xff;
                samples[r * cols + c] = value;
                sum += value;
            }
        }
        double mean = (double) sum / samples.length;

        boolean[] seen = new boolean[samples.length];
        int[] stack = new int[samples.length];
        long bestCount = 0;
        int minC = 0, maxC = 0, minR = 0, maxR = 0;
        double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        for (int start = 0; start < samples.length; start++) {
            if (seen[start] || samples[start] <= mean) {
                continue;
            }
            // Flood the region from start, gathering its extent and moment sums.
            long count = 0;
            int rMinC = cols, rMaxC = -1, rMinR = rows, rMaxR = -1;
            double rx = 0, ry = 0, rxx = 0, ryy = 0, rxy = 0;
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int i = stack[--top];
                int c = i % cols;
                int r = i / cols;
                count++;
                rMinC = Math.min(rMinC, c);
                rMaxC = Math.max(rMaxC, c);
                rMinR = Math.min(rMinR, r);
                rMaxR = Math.max(rMaxR, r);
                rx += c;
                ry += r;
                rxx += (double) c * c;
                ryy += (double) r * r;
                rxy += (double) c * r;
                int[] next = {c > 0 ? i - 1 : -1, c < cols - 1 ? i + 1 : -1,
                        r > 0 ? i - cols : -1, r < rows - 1 ? i + cols : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && samples[n] > mean) {
                        seen[n] = true;
                        stack[top++] = n;
                    }
                }
            }
            if (count > bestCount) {
                bestCount = count;
                minC = rMinC;
                maxC = rMaxC;
                minR = rMinR;
                maxR = rMaxR;
                sx = rx;
                sy = ry;
                sxx = rxx;
                syy = ryy;
                sxy = rxy;
            }
        }
        if (bestCount == 0) {
            return null;
        }

        // The box in delivered pixels, each sample standing for a step x step block.
        float x0 = minC * step;
        float x1 = Math.min(width, (maxC + 1) * step);
        float y0 = minR * step;
        float y1 = Math.min(height, (maxR + 1) * step);
        double mx = sx / bestCount;
        double my = sy / bestCount;
        double muXX = sxx / bestCount - mx * mx;
        double muYY = syy / bestCount - my * my;
        double muXY = sxy / bestCount - mx * my;

        // Turn the box and moments to the upright image. A quarter turn swaps the axes and
        // flips the sign of the mixed moment; a half turn changes neither.
        float left, top, right, bottom;
        switch (rotation) {
            case 1:
                left = height - y1;
                top = x0;
                right = height - y0;
                bottom = x1;
                break;
            case 2:
                left = width - x1;
                top = height - y1;
                right = width - x0;
                bottom = height - y0;
                break;
            case 3:
                left = y0;
                top = width - x1;
                right = y1;
                bottom = width - x0;
                break;
            default:
                left = x0;
                top = y0;
                right = x1;
                bottom = y1;
        }
        if (rotation % 2 == 1) {
            double swap = muXX;
            muXX = muYY;
            muYY = swap;
            muXY = -muXY;
        }
        int uprightWidth = rotation % 2 == 1 ? height : width;
        if (right - left < minFaceSize * uprightWidth) {
            return null;
        }
        float roll = (float) Math.toDegrees(0.5 * Math.atan2(2 * muXY, muYY - muXX));
        return new float[] {left, top, right - left, bottom - top, roll};
    }

    public static class Builder {
        private float minFaceSize = 0.1f;
        private boolean trackingEnabled = true;
        private int landmarkType = 0;

        public Builder(Context context) {
        }

        /** Smallest face width, as a fraction of the upright image's width. */
        public Builder setMinFaceSize(float proportionalMinFaceSize) {
            if (proportionalMinFaceSize < 0f || proportionalMinFaceSize > 1f) {
                throw new IllegalArgumentException("Min face size must be 0 to 1");
            }
            minFaceSize = proportionalMinFaceSize;
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            this.trackingEnabled = trackingEnabled;
            return this;
        }

        /** 1 gives every landmark; any other value gives none. */
        public Builder setLandmarkType(int landmarkType) {
            this.landmarkType = landmarkType;
            return this;
        }

        /** Accepted and ignored: the stand-in classifies nothing. */
        public Builder setClassificationType(int classificationType) {
            return this;
        }

        /** Accepted and ignored: the stand-in has one mode. */
        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(this);
        }
    }
}
