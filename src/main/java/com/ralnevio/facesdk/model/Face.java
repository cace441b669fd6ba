package com.ralnevio.facesdk.model;

import android.graphics.Bitmap;

import com.ralnevio.facesdk.image.ImageDecoder;

/**
 * The type Face.
 */
public final class Face {

    private final Bitmap bitmap;
    private final int index;
    private String label;

    /**
     * Instantiates a new Face.
     *
     * @param index  the index
     * @param bitmap the bitmap
     */
    public Face(int index, Bitmap bitmap) {
        // The label starts null. MatchResponse copies whatever label is set at the moment a
        // response is parsed.
        this(index, null, bitmap);
    }

    /**
     * Instantiates a new Face.
     *
     * @param index  the index
     * @param label  the label
     * @param bitmap the bitmap
     */
    public Face(int index, String label, Bitmap bitmap) {
        this.index = index;
        this.label = label;
        this.bitmap = bitmap;
    }

    /**
     * Gets bitmap.
     *
     * @return the bitmap
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Gets jpeg bytes.
     *
     * @return the jpeg bytes
     */
    public byte[] getJpegBytes() {
        // Re-encodes the bitmap with quality 100 on every call, so cache the bytes if they are
        // needed repeatedly.
        return ImageDecoder.compressBitmap(bitmap, 100);
    }

    /**
     * Gets index.
     *
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Gets label.
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets label.
     *
     * @param label the label
     */
    public void setLabel(String label) {
        this.label = label;
    }
}
