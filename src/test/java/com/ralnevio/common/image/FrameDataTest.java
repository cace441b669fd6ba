package com.ralnevio.common.image;

import static org.junit.Assert.assertArrayEquals;

import android.media.MediaCodecInfo.CodecCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameDataTest {

    /**
     * A 4x2 NV21 frame: Y rows 1 2 3 4 and 5 6 7 8, then the V,U pairs 9,10 (left) and 11,12
     * (right).
     */
    private static byte[] frame() {
        return new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    }

    private static byte[] convert(int mode, boolean mirror, int format) {
        FrameData data = new FrameData(frame(), mode, mirror, 4, 2);
        data.setFormat(format);
        return data.convert();
    }

    @Test
    public void turnsAndMirrorsFramesByMode() {
        // Format 0 is no encoder format: the turned NV21 frame comes back as it is.
        // A quarter turn clockwise: 2 wide, 4 high.
        assertArrayEquals(new byte[] {5, 1, 6, 2, 7, 3, 8, 4, 9, 10, 11, 12}, convert(0, false, 0));
        // Three quarter turns, then mirrored across the 2-pixel width.
        assertArrayEquals(new byte[] {8, 4, 7, 3, 6, 2, 5, 1, 11, 12, 9, 10}, convert(0, true, 0));
        assertArrayEquals(new byte[] {8, 7, 6, 5, 4, 3, 2, 1, 11, 12, 9, 10}, convert(1, false, 0));
        assertArrayEquals(new byte[] {5, 6, 7, 8, 1, 2, 3, 4, 9, 10, 11, 12}, convert(1, true, 0));
        assertArrayEquals(new byte[] {4, 3, 2, 1, 8, 7, 6, 5, 11, 12, 9, 10}, convert(2, true, 0));
        assertArrayEquals(frame(), convert(2, false, 0));
        assertArrayEquals(frame(), convert(3, true, 0));
    }

    @Test
    public void convertsTheTurnedFrameToTheEncodersFormat() {
        // Half turn: pairs 11,12 then 9,10; NV12 puts U first, I420 all U then all V.
        int nv12 = CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        int i420 = CodecCapabilities.COLOR_FormatYUV420Planar;
        assertArrayEquals(new byte[] {8, 7, 6, 5, 4, 3, 2, 1, 12, 11, 10, 9}, convert(1, false, nv12));
        assertArrayEquals(new byte[] {8, 7, 6, 5, 4, 3, 2, 1, 12, 10, 11, 9}, convert(1, false, i420));
        // The flexible format takes NV12, the packed planar one I420's separate planes.
        assertArrayEquals(convert(1, false, nv12), convert(1, false, CodecCapabilities.COLOR_FormatYUV420Flexible));
        assertArrayEquals(convert(1, false, i420), convert(1, false, CodecCapabilities.COLOR_FormatYUV420PackedPlanar));
    }
}
