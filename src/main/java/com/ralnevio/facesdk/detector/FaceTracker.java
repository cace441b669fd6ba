/*
 * Watches a stream of NV21 camera frames and hands one frame's bytes to the listener once a face
 * has stayed in the target area for delayMillis. detectFaces queues each frame on a single-thread
 * executor and drops new frames while one is in flight. processFrame asks the listener's
 * evaluateFace for a state, counts in-area frames and arms a delayed ArmRunnable on workerHandler
 * that sets stable. Each evaluated state reaches the main thread through StateRunnable or
 * ResetRunnable and then dispatchState. The caller, the executor thread and workerHandler's thread
 * all read and write busy, stable, frameCount and finished.
 */
package com.ralnevio.facesdk.detector;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.ralnevio.common.util.Log;
import com.ralnevio.facesdk.BaseFaceCaptureActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FaceTracker extends BaseFaceDetector {

    /**
     * Set on the caller's thread and cleared on the executor thread; while true, detectFaces drops
     * incoming frames.
     */
    private boolean busy = false;
    /**
     * Once true, processFrame neither evaluates faces nor posts states until reset() clears it.
     */
    private boolean finished = false;

    /**
     * Package-private so that ArmRunnable can set it; every reset path clears it.
     */
    boolean stable = false;

    /**
     * Number of consecutive in-area frames; 0 means the next in-area frame restarts the timer.
     */
    private int frameCount;
    private long startTime;

    /**
     * Each distinct tracking id seen since construction or the last reset, in order of first
     * sighting.
     */
    private List<Integer> faceIds = new ArrayList<>();

    private FrameListener listener;

    private int delayMillis = 1000;

    /**
     * Runs the detection of one frame at a time; shut down on release().
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface FrameListener {
        void onFrameReady(byte[] frame);
    }

    /**
     * The listener must also be a BaseFaceCaptureActivity, because processFrame and dispatchState
     * cast it to one.
     */
    public FaceTracker(Context context, FrameListener listener) {
        FaceDetector.Builder builder = new FaceDetector.Builder(context);
        builder.setMinFaceSize(0.4f)
                .setTrackingEnabled(true);

        this.detector = builder.build();

        this.listener = listener;

        this.frameCount = 0;
    }

    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so construction needs a
     * Looper thread, and ArmRunnable runs there.
     */
    protected Handler workerHandler = new Handler();

    @Override
    public void release() {
        super.release();
        listener = null;
        finished = true;
        executor.shutdown();
    }

    /**
     * buffer must have an accessible backing array, because a delivered frame is read with
     * buffer.array().
     */
    public void detectFaces(final ByteBuffer buffer, final int rotation, final int width, final int height){
        if (busy) {
            return;
        }
        busy = true;
        // The tracker's one detection thread takes the frame. Busy is cleared only after
        // processFrame returns.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.debug("Run face detection");
                processFrame(buffer, rotation, width, height);
                busy = false;
            }
        });
    }

    private void processFrame(ByteBuffer buffer, int rotation, int width, int height) {
        Frame.Builder builder = new Frame.Builder();
        builder.setImageData(buffer, width, height, ImageFormat.NV21)
                .setRotation(rotation);

        Frame frame = builder.build();

        SparseArray<Face> faces = new SparseArray<> ();
        // An unusable or released detector leaves faces empty, which counts as no face and resets
        // the counter.
        if (detector != null && detector.isOperational() && !isReleased())
            faces = detector.detect(frame);

        if (faces.size() == 0) {
            Log.debug("Face not found, reset counter");
            Log.debug("internal reset face counter");
            frameCount = 0;
            workerHandler.removeCallbacksAndMessages(null);
            stable = false;
            mainHandler.post(new ResetRunnable(this));
        } else if (listener != null) {
            // Only this first face is evaluated; the loop below only records ids.
            Face face = faces.valueAt(0);
            for (int i = 0, size = faces.size(); i < size; i++) {
                Face item = faces.get(faces.keyAt(i));
                int itemId = item.getId();
                Log.debug("Face id: " + itemId);
                if (!faceIds.contains(itemId)) {
                    faceIds.add(itemId);
                }
            }

            if (!finished) {
                int state = ((BaseFaceCaptureActivity) listener).evaluateFace(face);

                // 2: the face is in the area
                if (state == 2) {
                    // Trace with delayMillis 1000: the first in-area frame sets frameCount to 1
                    // and posts ArmRunnable. Frames before it fires only count up. The first
                    // in-area frame after stable is set is delivered. An out-of-area frame in
                    // between cancels the pending post and starts over.
                    if (frameCount++ == 0) {
                        startTime = System.currentTimeMillis();
                        workerHandler.postDelayed(new ArmRunnable(this), delayMillis);
                    } else if (stable) {
                        Log.debug("Face detection time, ms: " + (System.currentTimeMillis() - startTime) + " (frame count: " + frameCount + ")");
                        if (listener != null)
                            listener.onFrameReady(buffer.array());
                        // Returning here skips posting a state for the delivered frame.
                        finished = true;
                        return;
                    }
                } else {
                    Log.debug("Face not in area, reset counter");
                    Log.debug("internal reset face counter");
                    frameCount = 0;
                    workerHandler.removeCallbacksAndMessages(null);
                    stable = false;
                }

                mainHandler.post(new StateRunnable(this, state));
            }
        }
    }

    /**
     * Delivers no further frame, as after a delivered one; release() comes later.
     */
    public void stop() {
        finished = true;
    }

    public List<Integer> getFaceIds() {
        return faceIds;
    }

    /**
     * A pending arming is cancelled here. After release() the listener stays null, so no frame is
     * delivered again.
     */
    public void reset() {
        Log.debug("Public reset face detector module");
        frameCount = 0;
        workerHandler.removeCallbacksAndMessages(null);
        busy = false;
        stable = false;
        finished = false;
        delayMillis = 1000;
        faceIds = new ArrayList<>();
    }

    /**
     * Runs on the main thread through the posted runnables; after release() the listener is null
     * and nothing is reported.
     */
    static void dispatchState(FaceTracker tracker, int state) {
        Log.debug("face detection in progress, frame count: " + tracker.frameCount);
        if (tracker.listener != null) {
            BaseFaceCaptureActivity activity = (BaseFaceCaptureActivity) tracker.listener;
            activity.onFaceStatus(state);
        }
    }

}
