// Stand-in for Google Play services' face detector (vision API): the README names it.
// It keeps only what the SDK calls, plus the raw size, rotation and luminance that the
// stand-in detector reads.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class Frame {
    private Bitmap bitmap;
    private ByteBuffer data;
    private int width;
    private int height;
    private int rotation;

    private Frame() {
    }

    /** Width of the image as delivered, before rotation. */
    public int getWidth() {
        return width;
    }

    /** Height of the image as delivered, before rotation. */
    public int getHeight() {
        return height;
    }

    /** Quarter turns clockwise that make the delivered image upright: 0 to 3. */
    public int getRotation() {
        return rotation;
    }

    /**
     * The luminance (0 to 255) of each pixel, row by row, before rotation: the Y plane of NV21
     * data, or for a bitmap each pixel's luma (0.299 R + 0.587 G + 0.114 B).
     */
    public byte[] getLuminance() {
        byte[] luma = new byte[width * height];
        if (data != null) {
            ByteBuffer view = data.duplicate();
            view.clear();
            view.get(luma);
        } else {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                luma[i] = (byte) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff)
                        + 114 * (p & 0xff)) / 1000);
            }
        }
        return luma;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            frame.data = null;
            frame.width = bitmap.getWidth();
            frame.height = bitmap.getHeight();
            return this;
        }

        /** Only NV21 is read; its first width * height bytes are the luminance. */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (format != ImageFormat.NV21) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            if (width <= 0 || height <= 0 || data.capacity() < width * height * 3 / 2) {
                throw new IllegalArgumentException("Image data too small for " + width + "x" + height);
            }
            frame.data = data;
            frame.bitmap = null;
            frame.width = width;
            frame.height = height;
            return this;
        }

        /** Quarter turns: 0, 1 = 90, 2 = 180, 3 = 270 degrees clockwise to upright. */
        public Builder setRotation(int rotation) {
            if (rotation < 0 || rotation > 3) {
                throw new IllegalArgumentException("Rotation must be 0 to 3: " + rotation);
            }
            frame.rotation = rotation;
            return this;
        }

        public Frame build() {
            if (frame.data == null && frame.bitmap == null) {
                throw new IllegalStateException("No image data set");
            }
            return frame;
        }
    }
}
