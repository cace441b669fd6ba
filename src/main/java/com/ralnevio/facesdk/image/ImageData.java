/*
 * Holds one image's width, height, rotation and raw bytes, set once in the constructor and read
 * back through getters; the byte array is kept as passed, not copied.
 */
package com.ralnevio.facesdk.image;

public final class ImageData {

    final int width;
    final int height;
    final int rotation;
    final byte[] data;

    public ImageData(int width, int height, int rotation, byte[] data) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.data = data;
    }

    public int getRotation() {
        return rotation;
    }

    public byte[] getData() {
        return data;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
