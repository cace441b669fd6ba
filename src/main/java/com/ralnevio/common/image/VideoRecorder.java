package com.ralnevio.common.image;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.ralnevio.common.util.Log;
import com.ralnevio.common.video.listeners.VideoSaveListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the camera frames handed to it into an MP4 file: FrameData turns each NV21 frame into
 * the input of an H.264 MediaCodec encoder, whose output a MediaMuxer writes. Frames are encoded in
 * order on one background thread; the encoder and the file are set up on the first frame, when its
 * size is known.
 */
public class VideoRecorder
{
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final long TIMEOUT_US = 10000;

    private final boolean realTime;
    private final String folderPath;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private volatile boolean recording;
    // Guarded by this: the listener waiting for the file, and the file of the ended recording.
    private VideoSaveListener listener;
    private String savedPath;
    private int savedFrames;

    // Used on the worker thread only.
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private FrameData frameData;
    private File file;
    private int trackIndex;
    private int frameIndex;
    private int framesWritten;
    private long startNanos;

    /**
     * @param realTime   true: presentation times from the clock as frames arrive; false: 30 frames
     *                   a second from the frame index
     * @param folderPath where the MP4 files go, created if missing
     */
    public VideoRecorder(Context context, boolean realTime, String folderPath)
    {
        this.realTime = realTime;
        this.folderPath = folderPath;
    }

    /**
     * Frames from now on go into a new file. Does nothing while recording.
     */
    public synchronized void startRecording()
    {
        if (!recording)
        {
            recording = true;
            savedPath = null;
        }
    }

    /**
     * Queues a copy of one NV21 frame, as the camera reuses its buffers; mode and mirror are
     * FrameData's. Ignored unless recording.
     */
    public void recordFrame(byte[] nv21, final int width, final int height, final int mode, final boolean mirror)
    {
        if (!recording)
        {
            return;
        }
        final byte[] copy = nv21.clone();
        final long nanos = System.nanoTime();
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                encode(copy, width, height, mode, mirror, nanos);
            }
        });
    }

    /**
     * Ends the recording after the queued frames; then the listener, if one was handed over, gets
     * the file.
     */
    public synchronized void stopRecording()
    {
        if (recording)
        {
            recording = false;
            worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    finish();
                }
            });
        }
    }

    /**
     * Hands over the listener that gets the file when the recording ends, or at once when it has
     * ended with a file already.
     */
    public void stopRecording(VideoSaveListener listener)
    {
        String path;
        int frames;
        synchronized (this)
        {
            if (savedPath == null)
            {
                this.listener = listener;
                return;
            }
            path = savedPath;
            frames = savedFrames;
        }
        listener.onVideoSaved(frames, path);
    }

    private void encode(byte[] nv21, int width, int height, int mode, boolean mirror, long nanos)
    {
        try
        {
            if (encoder == null)
            {
                if (!recording)
                {
                    return;
                }
                setUp(width, height, mode);
                startNanos = nanos;
            }
            frameData.setData(nv21);
            frameData.setMode(mode);
            frameData.setMirror(mirror);
            byte[] input = frameData.convert();
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0)
            {
                encoder.getInputBuffer(index).put(input);
                long time = realTime ? (nanos - startNanos) / 1000 : frameIndex * 1000000L / FRAME_RATE;
                encoder.queueInputBuffer(index, 0, input.length, time, 0);
                frameIndex++;
            }
            drain(false);
        }
        catch (IOException | RuntimeException e)
        {
            // Nothing more is recorded and the listener is not called.
            Log.error(e);
            recording = false;
            release();
            file.delete();
        }
    }

    /**
     * A quarter turn (mode 0) makes the video height x width.
     */
    private void setUp(int width, int height, int mode) throws IOException
    {
        File folder = new File(folderPath);
        folder.mkdirs();
        file = new File(folder, "video_" + System.currentTimeMillis() + ".mp4");
        MediaCodecInfo info = findEncoder();
        int colorFormat = hasColorFormat(info, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
            && !hasColorFormat(info, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
            ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
            : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        int videoWidth = mode == 0 ? height : width;
        int videoHeight = mode == 0 ? width : height;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoWidth * videoHeight * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        encoder = info != null ? MediaCodec.createByCodecName(info.getName()) : MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        frameData = new FrameData();
        frameData.setWidth(width);
        frameData.setHeight(height);
        frameData.setFormat(colorFormat);
        frameIndex = 0;
        framesWritten = 0;
    }

    /**
     * The first H.264 encoder that takes semi-planar or planar YUV 4:2:0, the layouts FrameData
     * fills; null when the codec list names none.
     */
    private static MediaCodecInfo findEncoder()
    {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos())
        {
            if (info.isEncoder()
                && (hasColorFormat(info, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                || hasColorFormat(info, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)))
            {
                return info;
            }
        }
        return null;
    }

    private static boolean hasColorFormat(MediaCodecInfo info, int colorFormat)
    {
        if (info == null)
        {
            return false;
        }
        for (String type : info.getSupportedTypes())
        {
            if (type.equalsIgnoreCase(MIME_TYPE))
            {
                for (int format : info.getCapabilitiesForType(MIME_TYPE).colorFormats)
                {
                    if (format == colorFormat)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves the encoded output to the muxer; at the end of stream it waits for the encoder's last
     * buffer.
     */
    private void drain(boolean endOfStream)
    {
        int waits = 0;
        while (true)
        {
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            }
            else if (index >= 0)
            {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0)
                {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                    framesWritten++;
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    return;
                }
            }
            else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && (!endOfStream || ++waits > 100))
            {
                return;
            }
        }
    }

    /**
     * Ends the stream and the file, then hands the file to the listener. A recording without a
     * written frame leaves no file.
     */
    private void finish()
    {
        if (encoder == null)
        {
            return;
        }
        boolean saved;
        try
        {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0)
            {
                encoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
            saved = framesWritten > 0;
        }
        catch (RuntimeException e)
        {
            Log.error(e);
            saved = false;
        }
        saved &= release();
        if (!saved)
        {
            file.delete();
            return;
        }
        VideoSaveListener current;
        synchronized (this)
        {
            savedPath = file.getPath();
            savedFrames = framesWritten;
            current = listener;
            listener = null;
        }
        if (current != null)
        {
            current.onVideoSaved(framesWritten, file.getPath());
        }
    }

    /**
     * Stops and releases encoder and muxer; false when the muxer could not end the file.
     */
    private boolean release()
    {
        boolean ended = false;
        if (encoder != null)
        {
            try
            {
                encoder.stop();
            }
            catch (RuntimeException e)
            {
                Log.error(e);
            }
            encoder.release();
            encoder = null;
        }
        if (muxer != null)
        {
            try
            {
                muxer.stop();
                ended = true;
            }
            catch (RuntimeException e)
            {
                Log.error(e);
            }
            muxer.release();
            muxer = null;
        }
        return ended;
    }
}
