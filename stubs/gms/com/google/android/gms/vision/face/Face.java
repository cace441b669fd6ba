// Stand-in for Google Play services' face detector (vision API): the README names it.
// Coordinates are pixels of the upright image; angles are degrees.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.List;

public final class Face {
    private final int id;
    private final PointF position;
    private final float width;
    private final float height;
    private final float eulerY;
    private final float eulerZ;
    private final List<Landmark> landmarks;

    Face(int id, PointF position, float width, float height, float eulerY, float eulerZ,
            List<Landmark> landmarks) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
        this.landmarks = landmarks;
    }

    /** Tracking id: the same while consecutive frames show a face. */
    public int getId() {
        return id;
    }

    /** Top-left corner of the face's box. */
    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Yaw (turn left or right). The stand-in cannot see it and always gives 0. */
    public float getEulerY() {
        return eulerY;
    }

    /** Roll: tilt within the image, positive counter-clockwise. */
    public float getEulerZ() {
        return eulerZ;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
