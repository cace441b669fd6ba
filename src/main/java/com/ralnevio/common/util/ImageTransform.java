package com.ralnevio.common.util;

/**
 * Turns and mirrors NV21 frames: a width x height Y plane, then height/2 rows of interleaved V,U
 * pairs, one pair for each 2x2 block of pixels, V first. Width and height must be even.
 */
public final class ImageTransform
{
    private ImageTransform()
    {
    }

    /**
     * Returns a new frame turned a quarter turn clockwise: it is height pixels wide and width
     * pixels high. The pixel at (x, y) moves to (height - 1 - y, x).
     */
    public static byte[] rotate90(byte[] nv21, int width, int height)
    {
        int frameSize = width * height;
        byte[] out = new byte[frameSize * 3 / 2];

        // Each output row is an input column read from the bottom up.
        int i = 0;
        for (int x = 0; x < width; x++)
        {
            for (int y = height - 1; y >= 0; y--)
            {
                out[i++] = nv21[y * width + x];
            }
        }

        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        for (int cx = 0; cx < chromaWidth; cx++)
        {
            for (int cy = chromaHeight - 1; cy >= 0; cy--)
            {
                int from = frameSize + cy * width + cx * 2;
                out[i++] = nv21[from];
                out[i++] = nv21[from + 1];
            }
        }
        return out;
    }

    /**
     * Returns a new frame turned upside down, of the same size. The pixel at (x, y) moves to
     * (width - 1 - x, height - 1 - y).
     */
    public static byte[] rotate180(byte[] nv21, int width, int height)
    {
        int frameSize = width * height;
        byte[] out = new byte[frameSize * 3 / 2];

        // The Y plane read backwards is the Y plane turned half a turn.
        for (int i = 0; i < frameSize; i++)
        {
            out[i] = nv21[frameSize - 1 - i];
        }

        // Same for the chroma plane, pair by pair, keeping V before U.
        int pairs = frameSize / 4;
        for (int p = 0; p < pairs; p++)
        {
            int from = frameSize + (pairs - 1 - p) * 2;
            int to = frameSize + p * 2;
            out[to] = nv21[from];
            out[to + 1] = nv21[from + 1];
        }
        return out;
    }

    /**
     * Returns a new frame turned three quarter turns clockwise (a quarter turn counterclockwise):
     * it is height pixels wide and width pixels high. The pixel at (x, y) moves to
     * (y, width - 1 - x).
     */
    public static byte[] rotate270(byte[] nv21, int width, int height)
    {
        int frameSize = width * height;
        byte[] out = new byte[frameSize * 3 / 2];

        // Each output row is an input column, from the right edge leftwards, read top down.
        int i = 0;
        for (int x = width - 1; x >= 0; x--)
        {
            for (int y = 0; y < height; y++)
            {
                out[i++] = nv21[y * width + x];
            }
        }

        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        for (int cx = chromaWidth - 1; cx >= 0; cx--)
        {
            for (int cy = 0; cy < chromaHeight; cy++)
            {
                int from = frameSize + cy * width + cx * 2;
                out[i++] = nv21[from];
                out[i++] = nv21[from + 1];
            }
        }
        return out;
    }

    /**
     * Flips the frame left to right in place: the pixel at (x, y) moves to (width - 1 - x, y).
     */
    public static void mirror(byte[] nv21, int width, int height)
    {
        for (int y = 0; y < height; y++)
        {
            int left = y * width;
            int right = left + width - 1;
            while (left < right)
            {
                byte swap = nv21[left];
                nv21[left++] = nv21[right];
                nv21[right--] = swap;
            }
        }

        // Chroma pairs swap places as whole pairs, so V stays before U.
        int frameSize = width * height;
        int chromaHeight = height / 2;
        for (int cy = 0; cy < chromaHeight; cy++)
        {
            int left = frameSize + cy * width;
            int right = left + width - 2;
            while (left < right)
            {
                byte v = nv21[left];
                byte u = nv21[left + 1];
                nv21[left] = nv21[right];
                nv21[left + 1] = nv21[right + 1];
                nv21[right] = v;
                nv21[right + 1] = u;
                left += 2;
                right -= 2;
            }
        }
    }
}
