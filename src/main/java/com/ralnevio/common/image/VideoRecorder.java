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
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records the camera frames handed to it into an H.264 MP4 file, through a MediaCodec encoder fed
 * with input buffers and a MediaMuxer.
 *
 * <p>startRecording arms the recorder; the encoder and the file are set up on the first frame,
 * when the frame size is known. Frames are copied, turned upright by FrameData and encoded on one
 * background thread, in the order they arrive; while that thread is behind by MAX_PENDING_FRAMES
 * frames, new frames are dropped, so the camera thread never waits. stopRecording ends the file on
 * the same thread and then tells the listener, from that thread.
 */
public class VideoRecorder
{
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL_SECONDS = 1;
    /**
     * Bit rate per pixel of a frame: 640x480 gives about 1.8 Mbit/s.
     */
    private static final int BIT_RATE_PER_PIXEL = 6;
    private static final long TIMEOUT_US = 10000;
    /**
     * How many empty waits for the end of stream, of TIMEOUT_US each, before giving up.
     */
    private static final int END_OF_STREAM_TRIES = 100;
    private static final int MAX_PENDING_FRAMES = 5;

    private final boolean realTime;
    private final String folderPath;
    private final Object lock = new Object();
    private final AtomicInteger pendingFrames = new AtomicInteger();

    /**
     * Read without the lock to drop frames early; changed under it.
     */
    private volatile boolean armed;
    // Guarded by lock. Each startRecording begins a new generation; a listener and a saved file
    // belong to the generation they came in.
    private int generation;
    private ExecutorService worker;
    private VideoSaveListener listener;
    private int listenerGeneration;
    private String savedPath;
    private int savedFrames;
    private int savedGeneration;

    // Used on the worker thread only.
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private FrameData frameData;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private File outputFile;
    private boolean failed;
    private boolean muxerStarted;
    private int trackIndex = -1;
    private int frameWidth;
    private int frameHeight;
    private int frameIndex;
    private int framesWritten;
    private long firstFrameNanos;
    private long lastPresentationUs;

    /**
     * @param context    the caller's context; the folder path is absolute, so it is not needed
     * @param realTime   true: presentation times from the clock as frames arrive; false: a fixed 30
     *                   frames per second from the frame index
     * @param folderPath where the MP4 files go, created if missing
     */
    public VideoRecorder(Context context, boolean realTime, String folderPath)
    {
        this.realTime = realTime;
        this.folderPath = folderPath;
    }

    /**
     * Arms the recorder: frames from now on go into a new file. Does nothing while already armed.
     */
    public void startRecording()
    {
        synchronized (lock)
        {
            if (armed)
            {
                return;
            }
            armed = true;
            generation++;
            if (worker == null)
            {
                // One thread at most, so frames and recordings are handled strictly in order; it
                // ends when idle, so a recorder left behind keeps no thread.
                worker = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                        new ThreadFactory()
                        {
                            @Override
                            public Thread newThread(Runnable runnable)
                            {
                                Thread thread = new Thread(runnable, "VideoRecorder");
                                thread.setDaemon(true);
                                return thread;
                            }
                        });
            }
        }
    }

    /**
     * Queues one NV21 frame for the recording; ignored unless armed. Mode and mirror are FrameData's:
     * mode 0 turns the frame a quarter turn, so the video is height x width.
     */
    public void recordFrame(byte[] nv21, final int width, final int height, final int mode, final boolean mirror)
    {
        if (!armed || nv21 == null)
        {
            return;
        }
        final int frameSize = width * height * 3 / 2;
        if (width <= 0 || height <= 0 || nv21.length < frameSize)
        {
            Log.logError("Frame of " + nv21.length + " bytes is too short for " + width + "x" + height);
            return;
        }
        if (pendingFrames.get() >= MAX_PENDING_FRAMES)
        {
            Log.debug("Video encoder is behind, frame dropped");
            return;
        }
        final long arrivalNanos = System.nanoTime();
        // The camera reuses its buffers, and mirroring works in place, so the encoder gets a copy.
        final byte[] copy = Arrays.copyOf(nv21, frameSize);
        synchronized (lock)
        {
            if (!armed)
            {
                return;
            }
            pendingFrames.incrementAndGet();
            worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        encodeFrame(copy, width, height, mode, mirror, arrivalNanos);
                    }
                    finally
                    {
                        pendingFrames.decrementAndGet();
                    }
                }
            });
        }
    }

    /**
     * Ends the recording: the queued frames are encoded, the end of stream is drained, codec and
     * muxer are released, and then the listener, if one was handed over, gets the file.
     */
    public void stopRecording()
    {
        synchronized (lock)
        {
            if (!armed)
            {
                return;
            }
            armed = false;
            final int ending = generation;
            worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    finishRecording(ending);
                }
            });
        }
    }

    /**
     * Hands over the listener that gets the file when the current recording ends. If the last
     * recording has already ended with a file, the listener is called at once, on this thread. A
     * recording that ends without a file never calls it.
     */
    public void stopRecording(VideoSaveListener listener)
    {
        String path;
        int frames;
        synchronized (lock)
        {
            if (savedPath == null || savedGeneration != generation)
            {
                this.listener = listener;
                this.listenerGeneration = generation;
                return;
            }
            path = savedPath;
            frames = savedFrames;
        }
        if (listener != null)
        {
            listener.onVideoSaved(frames, path);
        }
    }

    private void resetEncoderState()
    {
        encoder = null;
        muxer = null;
        frameData = null;
        outputFile = null;
        failed = false;
        muxerStarted = false;
        trackIndex = -1;
        frameIndex = 0;
        framesWritten = 0;
        lastPresentationUs = 0;
    }

    private void encodeFrame(byte[] nv21, int width, int height, int mode, boolean mirror, long arrivalNanos)
    {
        if (failed)
        {
            return;
        }
        if (encoder == null)
        {
            if (!setUp(width, height, mode))
            {
                failed = true;
                releaseAll();
                deleteOutputFile();
                return;
            }
            firstFrameNanos = arrivalNanos;
        }
        else if (width != frameWidth || height != frameHeight)
        {
            Log.logError("Frame size changed to " + width + "x" + height + " during the recording, frame dropped");
            return;
        }

        try
        {
            frameData.setData(nv21);
            frameData.setMode(mode);
            frameData.setMirror(mirror);
            byte[] input = frameData.convert();

            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0)
            {
                Log.debug("No free encoder input buffer, frame dropped");
            }
            else
            {
                ByteBuffer buffer = encoder.getInputBuffer(index);
                if (buffer == null || buffer.capacity() < input.length)
                {
                    throw new IllegalStateException("Encoder input buffer holds "
                            + (buffer == null ? 0 : buffer.capacity()) + " bytes, a frame needs " + input.length);
                }
                buffer.clear();
                buffer.put(input);
                long presentationUs = realTime
                        ? (arrivalNanos - firstFrameNanos) / 1000
                        : frameIndex * 1000000L / FRAME_RATE;
                // The muxer needs rising times; two frames on the same clock tick stay apart.
                if (frameIndex > 0 && presentationUs <= lastPresentationUs)
                {
                    presentationUs = lastPresentationUs + 1;
                }
                encoder.queueInputBuffer(index, 0, input.length, presentationUs, 0);
                lastPresentationUs = presentationUs;
                frameIndex++;
            }
            drain(false);
        }
        catch (RuntimeException e)
        {
            Log.error(e);
            failed = true;
            releaseAll();
            deleteOutputFile();
        }
    }

    /**
     * Sets up the encoder for the upright size and the muxer for a new file.
     */
    private boolean setUp(int width, int height, int mode)
    {
        int videoWidth = mode == 0 ? height : width;
        int videoHeight = mode == 0 ? width : height;
        if (videoWidth % 2 != 0 || videoHeight % 2 != 0)
        {
            Log.logError("Video size must be even, got " + videoWidth + "x" + videoHeight);
            return false;
        }

        MediaCodecInfo codecInfo = findEncoder();
        int colorFormat = selectColorFormat(codecInfo);
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoWidth * videoHeight * BIT_RATE_PER_PIXEL);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);
        try
        {
            encoder = codecInfo != null
                    ? MediaCodec.createByCodecName(codecInfo.getName())
                    : MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            File folder = new File(folderPath);
            if (!folder.isDirectory() && !folder.mkdirs())
            {
                throw new IOException("Cannot create the video folder " + folderPath);
            }
            outputFile = new File(folder, "video_" + System.currentTimeMillis() + ".mp4");
            muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        catch (IOException | RuntimeException e)
        {
            Log.logError("Video encoder could not be set up, nothing is recorded");
            Log.error(e);
            return false;
        }

        frameWidth = width;
        frameHeight = height;
        frameData = new FrameData();
        frameData.setWidth(width);
        frameData.setHeight(height);
        frameData.setFormat(colorFormat);
        Log.debug("Recording " + videoWidth + "x" + videoHeight + " video, color format " + colorFormat
                + ", to " + outputFile.getPath());
        return true;
    }

    /**
     * The first H.264 encoder that takes semi-planar or planar YUV 4:2:0, else the first H.264
     * encoder, else null.
     */
    private static MediaCodecInfo findEncoder()
    {
        MediaCodecInfo first = null;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos())
        {
            if (!info.isEncoder() || !supportsType(info))
            {
                continue;
            }
            if (first == null)
            {
                first = info;
            }
            int format = selectColorFormat(info);
            if (hasColorFormat(info, format))
            {
                return info;
            }
        }
        return first;
    }

    private static boolean supportsType(MediaCodecInfo info)
    {
        for (String type : info.getSupportedTypes())
        {
            if (MIME_TYPE.equalsIgnoreCase(type))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Semi-planar if the encoder offers it, then planar; semi-planar when neither is listed or the
     * encoder is unknown. These two are the layouts FrameData fills for an encoder.
     */
    @SuppressWarnings("deprecation")
    private static int selectColorFormat(MediaCodecInfo info)
    {
        if (hasColorFormat(info, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
        {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
        if (hasColorFormat(info, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar))
        {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    private static boolean hasColorFormat(MediaCodecInfo info, int colorFormat)
    {
        if (info == null)
        {
            return false;
        }
        try
        {
            for (int format : info.getCapabilitiesForType(MIME_TYPE).colorFormats)
            {
                if (format == colorFormat)
                {
                    return true;
                }
            }
        }
        catch (RuntimeException e)
        {
            Log.error(e);
        }
        return false;
    }

    /**
     * Moves encoded output to the muxer. Without the end of stream it takes what is ready and
     * returns; with it, it waits until the encoder reports the end of stream.
     */
    private void drain(boolean endOfStream)
    {
        int emptyTries = 0;
        while (true)
        {
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                if (!endOfStream || ++emptyTries >= END_OF_STREAM_TRIES)
                {
                    if (endOfStream)
                    {
                        Log.logError("Video encoder did not report the end of stream");
                    }
                    return;
                }
            }
            else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                if (muxerStarted)
                {
                    throw new IllegalStateException("Video encoder output format changed twice");
                }
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            }
            else if (index >= 0)
            {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config data went to the muxer with the output format.
                boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && bufferInfo.size > 0 && data != null)
                {
                    if (!muxerStarted)
                    {
                        throw new IllegalStateException("Video encoder output came before its format");
                    }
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
            // Any other status (output buffers changed) needs nothing: buffers are fetched by index.
        }
    }

    /**
     * Runs on the worker after the queued frames: ends the stream, releases everything and hands
     * the file to the listener.
     */
    private void finishRecording(int ending)
    {
        if (encoder == null)
        {
            resetEncoderState();
            return;
        }
        try
        {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US * END_OF_STREAM_TRIES);
            if (index >= 0)
            {
                encoder.queueInputBuffer(index, 0, 0, lastPresentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
            else
            {
                Log.logError("No encoder input buffer for the end of stream");
            }
        }
        catch (RuntimeException e)
        {
            Log.error(e);
        }

        int frames = framesWritten;
        boolean written = releaseAll() && frames > 0;
        File file = outputFile;
        resetEncoderState();
        if (!written)
        {
            Log.logError("No video was written");
            if (file != null && file.exists() && !file.delete())
            {
                Log.logError("Could not delete " + file.getPath());
            }
            return;
        }

        Log.info("Video saved with " + frames + " frames to " + file.getPath());
        VideoSaveListener current = null;
        synchronized (lock)
        {
            savedPath = file.getPath();
            savedFrames = frames;
            savedGeneration = ending;
            if (listenerGeneration == ending)
            {
                current = listener;
                listener = null;
            }
        }
        if (current != null)
        {
            current.onVideoSaved(frames, file.getPath());
        }
    }

    /**
     * Stops and releases codec and muxer. Returns false if the muxer could not finish the file.
     */
    private boolean releaseAll()
    {
        boolean fileComplete = muxerStarted;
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
            if (muxerStarted)
            {
                try
                {
                    muxer.stop();
                }
                catch (RuntimeException e)
                {
                    // A muxer that got no sample cannot write the file.
                    Log.error(e);
                    fileComplete = false;
                }
            }
            try
            {
                muxer.release();
            }
            catch (RuntimeException e)
            {
                Log.error(e);
            }
            muxer = null;
        }
        muxerStarted = false;
        return fileComplete;
    }

    private void deleteOutputFile()
    {
        if (outputFile != null && outputFile.exists() && !outputFile.delete())
        {
            Log.logError("Could not delete " + outputFile.getPath());
        }
        outputFile = null;
    }
}
