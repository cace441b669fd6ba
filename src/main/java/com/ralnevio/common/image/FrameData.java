/*
 * Holds one camera frame with its size, a rotation mode, a mirror flag and a target color format,
 * and turns it into a byte array in the layout named by a MediaCodec color format. convert first
 * rotates and optionally mirrors the bytes through ImageTransform according to mode. It then
 * repacks them with YuvConverter into a planar or semi-planar YUV 4:2:0 buffer. The constructor or
 * the setters must fill the fields before convert is called; format is only set through setFormat
 * and stays 0 otherwise, which takes the default branch.
 */
package com.ralnevio.common.image;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

import com.ralnevio.common.util.ImageTransform;
import com.ralnevio.common.util.YuvConverter;

public class FrameData {

    private int width;
    private int height;
    private int format;
    /**
     * Selects the rotation in convert: 0 turns the frame by 90 or 270 degrees, 1 by 180, and 2
     * keeps it; any other value leaves the bytes untouched and unmirrored.
     */
    private int mode;
    private boolean mirror;
    private byte[] data;

    public FrameData() {
    }

    public FrameData(byte[] data, int mode, boolean mirror, int width, int height) {
        this.data = data;
        this.mode = mode;
        this.mirror = mirror;
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public byte[] convert() {
        byte[] rotated = data;

        switch (mode) {
            case 0:
                if (mirror) {
                    rotated = ImageTransform.rotate270(data, getWidth(), getHeight());
                    // After a quarter turn the frame is height wide and width tall, so the mirror
                    // gets its dimensions swapped.
                    ImageTransform.mirror(rotated, getHeight(), getWidth());
                } else {
                    rotated = ImageTransform.rotate90(data, getWidth(), getHeight());
                }
                break;
            case 1:
                rotated = ImageTransform.rotate180(data, getWidth(), getHeight());
                if (mirror) {
                    ImageTransform.mirror(rotated, getWidth(), getHeight());
                }
                break;
            case 2:
                if (mirror) {
                    // In this mode rotated is still the same array as data, so mirror is handed
                    // the caller's array itself.
                    ImageTransform.mirror(rotated, getWidth(), getHeight());
                }
                break;
        }

        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        // NV21 uses 12 bits per pixel, so a 640 by 480 frame needs 640 * 480 * 12 / 8 = 460800
        // bytes; a quarter turn keeps the pixel count, so the unswapped width and height size the
        // output for every mode.
        byte[] yuvBytes = new byte[width * height * bitsPerPixel / 8];

        // the format is a MediaCodec color format; unknown formats return the rotated frame as is
        switch (format) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                YuvConverter.toSemiPlanar(rotated, yuvBytes, width, height);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                YuvConverter.toPlanar(rotated, yuvBytes, width, height);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                YuvConverter.toSemiPlanar(rotated, yuvBytes, width, height);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                YuvConverter.toPlanar(rotated, yuvBytes, width, height);
                break;
            default:
                return rotated;
        }
        return yuvBytes;
    }

    public int getWidth() {
        return width;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
