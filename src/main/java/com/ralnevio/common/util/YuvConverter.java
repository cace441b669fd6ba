package com.ralnevio.common.util;

/**
 * Turns NV21 frames (Y plane, then interleaved V,U pairs) into the YUV 4:2:0 layouts that video
 * encoders take as input. Only the pixel count matters here, so a frame turned a quarter turn
 * converts the same with width and height in either order. The out buffer must hold
 * width * height * 3 / 2 bytes.
 */
public final class YuvConverter
{
    private YuvConverter()
    {
    }

    /**
     * NV12, MediaCodec's COLOR_FormatYUV420SemiPlanar: the same Y plane, then interleaved U,V
     * pairs, U first.
     */
    public static void toSemiPlanar(byte[] nv21, byte[] out, int width, int height)
    {
        int frameSize = width * height;
        System.arraycopy(nv21, 0, out, 0, frameSize);

        int end = frameSize + frameSize / 2;
        for (int i = frameSize; i < end; i += 2)
        {
            out[i] = nv21[i + 1];
            out[i + 1] = nv21[i];
        }
    }

    /**
     * I420, MediaCodec's COLOR_FormatYUV420Planar: the same Y plane, then the whole U plane, then
     * the whole V plane, each a quarter of the Y plane.
     */
    public static void toPlanar(byte[] nv21, byte[] out, int width, int height)
    {
        int frameSize = width * height;
        System.arraycopy(nv21, 0, out, 0, frameSize);

        int pairs = frameSize / 4;
        int uStart = frameSize;
        int vStart = frameSize + pairs;
        for (int p = 0; p < pairs; p++)
        {
            int from = frameSize + p * 2;
            out[uStart + p] = nv21[from + 1];
            out[vStart + p] = nv21[from];
        }
    }
}
