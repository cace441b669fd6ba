package com.ralnevio.facesdk.image;

import android.graphics.Bitmap;

import com.ralnevio.common.util.ImageTransform;
import com.ralnevio.common.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Turns NV21 camera frames into upright images, scaled images and JPEG bytes.
 *
 * <p>An {@link ImageData} holds an NV21 frame of width x height pixels that becomes upright when
 * turned clockwise by its rotation in degrees. {@link #decodeFrame} gives frames that are already
 * upright, with rotation 0.
 *
 * <p>Colors are converted here rather than through YuvImage: camera frames are full-range BT.601
 * (JFIF) YUV, and the conversion to ARGB pixels is done in Java.
 */
public final class ImageDecoder {

    private ImageDecoder() {
    }

    /**
     * Returns the frame turned upright: clockwise by the sensor orientation, rounded to a quarter
     * turn. A 640x480 frame with orientation 90 or 270 gives a 480x640 image. The image owns a copy
     * of the data, so the camera may reuse the frame buffer.
     */
    public static ImageData decodeFrame(byte[] nv21, int width, int height, int sensorOrientation) {
        int turn = quarterTurn(sensorOrientation);
        byte[] upright = turnClockwise(nv21, width, height, turn);
        boolean swapped = turn % 180 != 0;
        return new ImageData(swapped ? height : width, swapped ? width : height, 0, upright);
    }

    /**
     * Returns the image resized by the factor with bilinear sampling; the rotation is kept. Sides
     * are rounded and then made even, as NV21 needs, so 1280x960 scaled by 0.75 gives 960x720.
     */
    public static ImageData scale(ImageData image, float factor) {
        int width = image.getWidth();
        int height = image.getHeight();
        int scaledWidth = evenSide(width * factor);
        int scaledHeight = evenSide(height * factor);
        if (scaledWidth == width && scaledHeight == height) {
            return image;
        }

        byte[] src = image.getData();
        int srcFrame = width * height;
        int dstFrame = scaledWidth * scaledHeight;
        byte[] dst = new byte[dstFrame * 3 / 2];
        // Y plane, then the V and U samples of the chroma plane as two planes of half the size.
        resample(src, 0, width, height, width, 1, dst, 0, scaledWidth, scaledHeight, scaledWidth, 1);
        resample(src, srcFrame, width / 2, height / 2, width, 2,
                dst, dstFrame, scaledWidth / 2, scaledHeight / 2, scaledWidth, 2);
        resample(src, srcFrame + 1, width / 2, height / 2, width, 2,
                dst, dstFrame + 1, scaledWidth / 2, scaledHeight / 2, scaledWidth, 2);
        return new ImageData(scaledWidth, scaledHeight, image.getRotation(), dst);
    }

    /**
     * Returns the image, turned upright by its rotation, as JPEG bytes.
     */
    public static byte[] compressJpeg(ImageData image, int quality) {
        Bitmap bitmap = decodeBitmap(image.getData(), image.getWidth(), image.getHeight(), image.getRotation());
        byte[] jpeg = compress(bitmap, quality);
        bitmap.recycle();
        return jpeg;
    }

    /**
     * Returns the NV21 frame as an ARGB_8888 bitmap turned clockwise by the rotation in degrees,
     * rounded to a quarter turn.
     */
    public static Bitmap decodeBitmap(byte[] nv21, int width, int height, int rotation) {
        int turn = quarterTurn(rotation);
        byte[] upright = turn == 0 ? nv21 : turnClockwise(nv21, width, height, turn);
        boolean swapped = turn % 180 != 0;
        int uprightWidth = swapped ? height : width;
        int uprightHeight = swapped ? width : height;
        int[] pixels = toArgb(upright, uprightWidth, uprightHeight);
        return Bitmap.createBitmap(pixels, uprightWidth, uprightHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns a new bitmap resized by the factor with filtering, each side at least one pixel.
     */
    public static Bitmap scale(Bitmap bitmap, float factor) {
        int width = Math.max(1, Math.round(bitmap.getWidth() * factor));
        int height = Math.max(1, Math.round(bitmap.getHeight() * factor));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Returns the bitmap as JPEG bytes. An empty array means the encoder failed, which is logged.
     */
    public static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            Log.logError("JPEG compression failed for a " + bitmap.getWidth() + "x" + bitmap.getHeight() + " bitmap");
            return new byte[0];
        }
        return out.toByteArray();
    }

    /**
     * Same as {@link #compress(Bitmap, int)}.
     */
    public static byte[] compressBitmap(Bitmap bitmap, int quality) {
        return compress(bitmap, quality);
    }

    /**
     * Degrees to 0, 90, 180 or 270, taking the nearest quarter turn; negative angles count
     * counterclockwise.
     */
    private static int quarterTurn(int degrees) {
        int positive = ((degrees % 360) + 360) % 360;
        return ((positive + 45) / 90 % 4) * 90;
    }

    /**
     * Returns a new NV21 frame turned clockwise by 0, 90, 180 or 270 degrees.
     */
    private static byte[] turnClockwise(byte[] nv21, int width, int height, int turn) {
        switch (turn) {
            case 90:
                return ImageTransform.rotate90(nv21, width, height);
            case 180:
                return ImageTransform.rotate180(nv21, width, height);
            case 270:
                return ImageTransform.rotate270(nv21, width, height);
            default:
                return Arrays.copyOf(nv21, width * height * 3 / 2);
        }
    }

    private static int evenSide(float side) {
        return Math.max(2, Math.round(side) & ~1);
    }

    /**
     * Bilinear resampling of one plane, read and written with a pixel stride (2 for one sample of
     * the interleaved chroma plane) and a row stride in bytes. Pixel centers are lined up, so the
     * corners of the image stay in place.
     */
    private static void resample(byte[] src, int srcOffset, int srcWidth, int srcHeight, int srcRowStride, int srcPixelStride,
                                 byte[] dst, int dstOffset, int dstWidth, int dstHeight, int dstRowStride, int dstPixelStride) {
        float xRatio = srcWidth / (float) dstWidth;
        float yRatio = srcHeight / (float) dstHeight;
        for (int y = 0; y < dstHeight; y++) {
            float sy = Math.max(0f, Math.min(srcHeight - 1, (y + 0.5f) * yRatio - 0.5f));
            int y0 = (int) sy;
            int y1 = Math.min(y0 + 1, srcHeight - 1);
            float fy = sy - y0;
            int row0 = srcOffset + y0 * srcRowStride;
            int row1 = srcOffset + y1 * srcRowStride;
            int out = dstOffset + y * dstRowStride;
            for (int x = 0; x < dstWidth; x++) {
                float sx = Math.max(0f, Math.min(srcWidth - 1, (x + 0.5f) * xRatio - 0.5f));
                int x0 = (int) sx;
                int x1 = Math.min(x0 + 1, srcWidth - 1);
                float fx = sx - x0;
                int p00 = src[row0 + x0 * srcPixelStride] & 0xff;
                int p01 = src[row0 + x1 * srcPixelStride] & 0xff;
                int p10 = src[row1 + x0 * srcPixelStride] & 0xff;
                int p11 = src[row1 + x1 * srcPixelStride] & 0xff;
                float top = p00 + (p01 - p00) * fx;
                float bottom = p10 + (p11 - p10) * fx;
                dst[out + x * dstPixelStride] = (byte) Math.round(top + (bottom - top) * fy);
            }
        }
    }

    /**
     * NV21 to opaque ARGB pixels, full-range BT.601: R = Y + 1.402 (V - 128),
     * G = Y - 0.344 (U - 128) - 0.714 (V - 128), B = Y + 1.772 (U - 128), in 8-bit fixed point.
     */
    private static int[] toArgb(byte[] nv21, int width, int height) {
        int frameSize = width * height;
        int[] pixels = new int[frameSize];
        for (int y = 0; y < height; y++) {
            int chromaRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int chroma = chromaRow + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                int r = clamp(luma + ((359 * v + 128) >> 8));
                int g = clamp(luma + ((-88 * u - 183 * v + 128) >> 8));
                int b = clamp(luma + ((454 * u + 128) >> 8));
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return pixels;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
