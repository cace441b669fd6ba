/*
 * Base camera fragment whose lifecycle starts the preview in onResume and stops it in onPause.
 * Subclasses supply opening, releasing, torch, zoom application and the preview format. It holds
 * the camera state that subclasses fill in when they open a camera: open and previewing flags,
 * view angles, the zoom table, and the requested size with its size mode. Frames go from the
 * subclass through deliverFrame to the hosting activity, which must implement CameraListener
 * because onAttach casts it. setZoomFactor clamps the factor, turns it into a zoom index and
 * applies it only while the camera is open.
 */
package com.ralnevio.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralnevio.common.utils.ZoomCalculator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseCameraFragment extends Fragment
{
    /**
     * A task posted on handler. cancelPending removes it from the queue and clears it when the
     * camera stops.
     */
    protected Runnable pendingTask;

    protected CameraListener listener;

    protected float horizontalViewAngle;
    protected float verticalViewAngle;
    protected float focalLength;
    protected boolean previewing;
    protected boolean cameraOpened;
    protected boolean framesPaused;
    protected boolean torchSupported;
    protected boolean zoomSupported;
    protected View previewView;
    protected Handler mainHandler;
    protected int cameraId;
    protected int cameraFacing;
    protected int sensorOrientation;
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Guards listener and framesPaused in onAttach; subclasses also use it around their own flags.
     */
    protected final Object stateLock;
    private boolean torchOverride;
    protected int zoomLevel = 0;
    protected float zoomFactor = 1.0f;
    protected int maxZoom = 0;
    protected List<Integer> zoomRatios = new ArrayList<>();
    protected boolean fpsLimited;
    protected boolean autoFocusSupported;
    protected boolean autoFocusMoving;
    protected int sizeMode;
    protected int requestedWidth;
    protected int requestedHeight;
    protected boolean aspectMatched;
    protected boolean capturing;
    protected boolean resumable;
    protected int allowedClonesCount;
    /**
     * Bound to the looper of the thread that constructs the fragment, while mainHandler always
     * uses the main looper.
     */
    protected final Handler handler;

    /**
     * cameraId -1 lets CameraFragment pick a camera by itself. sizeMode 1 together with 1920x1080
     * is the default preview request.
     */
    public BaseCameraFragment()
    {
        allowedClonesCount = 0;
        cameraId = -1;
        resumable = true;
        sizeMode = 1;
        requestedWidth = 1920;
        requestedHeight = 1080;

        stateLock = new Object();
        mainHandler = new Handler(Looper.getMainLooper());
        handler = new Handler();
    }

    /**
     * Queued main-thread work is dropped first. previewing is cleared next so deliverFrame stops
     * forwarding, then the torch, the camera and any pending task are handled.
     */
    protected void stopCamera()
    {
        mainHandler.removeCallbacksAndMessages(null);
        previewing = false;
        setTorch(false);
        releaseCamera();
        cancelPending();
    }

    protected void cancelPending()
    {
        if (pendingTask == null)
        {
            return;
        }
        handler.removeCallbacks(pendingTask);
        pendingTask = null;
    }
    public void setFpsLimited(boolean fpsLimited)
    {
        this.fpsLimited = fpsLimited;
    }

    /**
     * A non-positive value keeps the earlier dimension: with the defaults, setRequestedSize(0,
     * 720) gives 1920x720.
     */
    public final void setRequestedSize(int width, int height)
    {
        if (width > 0)
        {
            requestedWidth = width;
        }
        if (height > 0)
        {
            requestedHeight = height;
        }
    }

    public void setSizeMode(int sizeMode)
    {
        this.sizeMode = sizeMode;
    }

    public abstract void applyZoom(int zoomFactor);

    /**
     * Clamps the factor to the range 1 to 10: 0.5 becomes 1.0 and 15 becomes 10. When the camera
     * is closed, the value is only stored, and a later computeZoomIndex call picks it up.
     */
    public void setZoomFactor(float factor)
    {
        if (factor >= 1.0f)
        {
            zoomFactor = Math.min(factor, 10);
        }
        else
        {
            zoomFactor = 1.0f;
        }
        if (cameraOpened)
        {
            applyZoom(computeZoomIndex());
        }
    }

    /**
     * previewRatio is the preview's long-to-short ratio, and boundsRatio is the bounds' ratio of
     * height to width.
     * Example: preview 1920x1080 (1.78) in bounds 1080x2340 (2.17) differ by more than 0.1. Since
     * 2340 >= 1.78 * 1080 = 1920, the view becomes 1080x1920. Within 0.1 the bounds are used as
     * they are and aspectMatched is set.
     */
    protected void layoutPreview(View view, int boundsWidth, int boundsHeight, int previewWidth, int previewHeight)
    {
        int computedBoundsW;
        int computedBoundsH;

        double previewRatio = (double) previewWidth / previewHeight;
        double boundsRatio = (double) boundsHeight / boundsWidth;

        if (Math.abs(previewRatio - boundsRatio) > .1)
        {
            // The bounds are taller than the preview ratio needs, so width is kept and height is
            // derived. Otherwise height is kept and width shrinks: bounds 1080x1800 with a 1.78
            // preview give 1800 / 1.78 = 1012 by 1800.
            if (boundsHeight >= previewRatio * boundsWidth)
            {
                computedBoundsW = boundsWidth;
                computedBoundsH = (int) (previewRatio * boundsWidth);
            }
            else
            {
                computedBoundsW = (int) (boundsHeight / previewRatio);
                computedBoundsH = boundsHeight;
            }
        }
        else
        {
            // aspectMatched is set here and not cleared by this method.
            aspectMatched = true;
            computedBoundsW = boundsWidth;
            computedBoundsH = boundsHeight;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        int orient = getResources().getConfiguration().orientation;

        // In landscape the computed pair is swapped back, because surfaceChanged passes its bounds
        // already swapped. viewWidth and viewHeight keep the final size for getViewWidth and
        // getViewHeight.
        layoutParams.width = (orient == Configuration.ORIENTATION_PORTRAIT)
            ? computedBoundsW
            : computedBoundsH;
        viewWidth = layoutParams.width;

        layoutParams.height = (orient == Configuration.ORIENTATION_PORTRAIT)
            ? computedBoundsH
            : computedBoundsW;
        viewHeight = layoutParams.height;

        view.setLayoutParams(layoutParams);
    }

    public final void switchCamera(int cid)
    {
        // The old camera is fully stopped before the new id is opened. The capture and focus flags
        // are reset after the restart.
        stopCamera();
        cameraId = cid;
        startPreview();
        capturing = false;
        autoFocusMoving = false;
        resumable = true;
    }

    public final boolean isFlashAvailable()
    {
        return torchSupported || torchOverride;
    }

    public abstract void setTorch(boolean enable);

    public final ByteBuffer wrapBytes(byte[] data)
    {
        // The buffer shares the given array, so writes through either one show in both.
        return ByteBuffer.wrap(data);
    }

    public final int getCameraId()
    {
        return cameraId;
    }

    public final int getCameraFacing()
    {
        return cameraFacing;
    }

    public final int getSensorOrientation()
    {
        return sensorOrientation;
    }

    protected int computeZoomIndex()
    {
        // A factor of 1.0 or less, an index of 0 or 1, or an empty or null ratio table all give
        // index 0. Any other index is capped at getMaxZoom().
        if (zoomFactor <= 1.0f)
        {
            return 0;
        }
        int z = ZoomCalculator.getZoomIndex(this, zoomFactor);
        if (z <= 1.0f || zoomRatios == null || zoomRatios.size() == 0)
        {
            return 0;
        }
        return Math.min(z, getMaxZoom());
    }

    public float getFocalLength()
    {
        return focalLength;
    }

    protected ByteBuffer createFrameBuffer(int width, int height)
    {
        // Size is width * height * bits per pixel / 8. NV21 uses 12 bits, so 1920x1080 needs 1920
        // * 1080 * 12 / 8 = 3,110,400 bytes.
        return ByteBuffer.wrap(new byte[width * height * ImageFormat.getBitsPerPixel(getPreviewFormat()) / 8]);
    }

    public abstract int getPreviewFormat();

    public abstract int getPreviewHeight();

    public abstract int getPreviewWidth();

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        synchronized (stateLock)
        {
            // The cast throws ClassCastException if the host activity does not implement
            // CameraListener.
            listener = ((CameraListener) getActivity());
            framesPaused = false;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the camera fields across configuration changes. A
        // "cameraID" argument replaces the default id -1.
        setRetainInstance(true);
        if (getArguments() != null)
        {
            cameraId = this.getArguments().getInt("cameraID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // With listener null, startPreview returns early and deliverFrame drops frames.
        listener = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        stopCamera();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startPreview();
    }

    public float getHorizontalViewAngle()
    {
        return horizontalViewAngle;
    }

    public final int getMaxZoom()
    {
        return maxZoom;
    }

    public final int getViewHeight()
    {
        // Returns 0 until a subclass has set previewView.
        return previewView == null ? 0 : viewHeight;
    }

    public final int getViewWidth()
    {
        return previewView == null ? 0 : viewWidth;
    }

    public abstract int getLayoutId();

    public final List<Integer> getZoomRatios()
    {
        return zoomRatios;
    }

    public abstract boolean isTorchOn();

    public final boolean isZoomSupported()
    {
        return zoomSupported;
    }

    protected abstract void releaseCamera();

    protected void deliverFrame(final byte[] data) {
        // Reading the field once means a concurrent onDestroy cannot null it between the check and
        // the call. Frames pass only while previewing and not paused.
        CameraListener currentListener = listener;
        if (currentListener != null && previewing && !framesPaused) {
            currentListener.onFrame(data);
        }
    }
    protected abstract void startPreview();
}
