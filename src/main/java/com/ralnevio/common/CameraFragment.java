/*
 * Runs the preview on the android.hardware.Camera API. startPreview, reached from onResume, opens
 * a camera, picks the preview and picture sizes, stores its capabilities and registers as surface
 * callback. surfaceChanged then sets the parameters, lays out the view, sets the orientation,
 * queues four callback buffers, starts the preview and notifies the listener. Each frame reaches
 * onPreviewFrame, which either forwards it or takes a picture, and then hands the buffer back to
 * the camera. releaseCamera, reached through stopCamera, stops and frees the camera, resets the
 * flags and hides the view.
 */
package com.ralnevio.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusMoveCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CameraFragment extends BaseCameraFragment
    implements SurfaceHolder.Callback, Camera.PreviewCallback, AutoFocusMoveCallback
{
    /**
     * Guards camera id and facing, sensor orientation, the previewing flag and the release of the
     * camera.
     */
    protected final Object cameraLock;
    @SuppressWarnings("deprecation")
    private Camera          camera;
    private Size pictureSize;
    /**
     * Maps each callback array to the ByteBuffer that wraps it, so onPreviewFrame can recognize
     * its own buffers. releaseCamera clears it.
     */
    private final Map<byte[], ByteBuffer> buffersByArray;
    private Size previewSize;
    /**
     * While true, each preview frame starts a takePicture instead of being forwarded.
     */
    private boolean            pictureRequested;
    /**
     * Set together with torchDirty whenever parameters are pushed to the camera, and cleared in
     * releaseCamera.
     */
    private boolean configDirty;
    private boolean torchDirty;
    private boolean animating = false;

    public CameraFragment()
    {
        cameraLock = new Object();
        buffersByArray = new HashMap<>();
        pictureRequested = false;
        torchDirty = false;
        configDirty = false;
    }

    private byte[] allocateCallbackBuffer(@NonNull Size imageSize)
    {
        // The array is registered in buffersByArray so that it can be matched when the camera
        // returns it in onPreviewFrame.
        final ByteBuffer buffer = createFrameBuffer(imageSize.width, imageSize.height);
        final byte[] array = buffer.array();
        if (!buffer.hasArray() || (buffer.array() != array))
        {
            // Given buffer is not suitable
            throw new IllegalStateException("Failed to create valid buffer for camera source.");
        }

        buffersByArray.put(array, buffer);
        return array;
    }

    @Nullable
    private Camera openCameraById(final int requestedId)
    {
        Camera preview = null;
        int id = requestedId;

        // All cameras
        final int cameraCount = Camera.getNumberOfCameras();
        // An id past the last camera falls back to automatic choice.
        if (id >= cameraCount)
        {
            id = -1;
        }

        if (id == -1)
        {
            Log.debug("Number of cameras found:" + cameraCount);
            // Prefer the first back camera, otherwise use the last camera found
            int foundCamera = id;
            // The first back-facing camera wins; otherwise the last camera scanned is used. For
            // cameras [front, back] the result is 1, for [front, front] it is also 1. cameraFacing
            // ends as the facing of the chosen camera. With no cameras the id stays -1.
            for (int i = 0; i < cameraCount; i++)
            {
                CameraInfo info = new CameraInfo();
                Camera.getCameraInfo(i, info);
                cameraFacing = info.facing;
                if (cameraFacing == CameraInfo.CAMERA_FACING_BACK)
                {
                    foundCamera = i;
                    break;
                }
                else
                {
                    foundCamera = i;
                }
            }
            id = foundCamera;
            synchronized (cameraLock)
            {
                cameraId = foundCamera;
            }
        }
        else
        {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(id, info);
            synchronized (cameraLock)
            {
                cameraFacing = info.facing;
            }
        }

        try
        {
            // Any exception from Camera.open is logged and null is returned, which startPreview
            // treats as not opened.
            preview = Camera.open(id);
        }
        catch (Exception e)
        {
            Log.error(e);
        }

        return preview;
    }

    @Nullable
    private Size chooseBestPictureSize(@NonNull List<Size> choices,
                                       @NonNull Size previewSize,
                                       boolean forcePictureFullHD)
    {
        Log.debug("Getting best suitable size for image capturing");
        // This stores the flag that onPreviewFrame reads, so startPreview's call with false also
        // turns off picture mode.
        pictureRequested = forcePictureFullHD;
        final float previewSizeRatio =
            (float) previewSize.width / previewSize.height;

        Size bestPictureSize = null;

        ArrayList<Size> bigEnough = new ArrayList<>();
        Size biggestSize = null;

        Log.debug("List of available sizes: ");
        for (Size option : choices)
        {
            Log.debug(option.width + " * " + option.height);

            // A size replaces the biggest only if it is at least as large in both dimensions. A
            // size wider but shorter than the current biggest does not.
            if (biggestSize == null
                || (option.height >= biggestSize.height && option.width >= biggestSize.width))
            {
                biggestSize = option;
            }

            // Float ratios compare exactly: 1280/720 and 1920/1080 give the same float, while
            // 640/480 does not.
            final float sizeRatio = (float) option.width / option.height; // 1920 / 1080 = 1.77
            if (previewSizeRatio == sizeRatio)
            {
                // With a matching ratio and no force flag, 1920x1080 is returned at once.
                if (!forcePictureFullHD && option.width == 1920 && option.height == 1080)
                {
                    return option;
                }
                bigEnough.add(option);
            }
        }

        // The first same-ratio size is kept unless 640x480 is among them, which then wins. Without
        // any same-ratio size, the biggest size is used.
        for (Size option : bigEnough)
        {
            if (bestPictureSize == null || (option.width == 640 && option.height == 480))
            {
                bestPictureSize = option;
            }
        }

        return (bestPictureSize != null) ? bestPictureSize : biggestSize;
    }

    /**
     * Only sizes whose float ratio equals requestedWidth/requestedHeight are considered, and an
     * exact size match returns at once. Otherwise sizeMode decides. For a 1920x1080 request and
     * [1280x720, 640x480, 3840x2160], 640x480 is skipped: mode 1 gives 3840x2160, mode 2 gives
     * 1280x720, mode 3 returns 3840x2160. Any other mode keeps the first match, and with no match
     * the first choice is used.
     */
    @Nullable
    private Size chooseBestPreviewSize(@NonNull List<Size> choices)
    {
        Log.debug("Getting best suitable size for video frames");
        final float requestedRatio =
            (float) requestedWidth / requestedHeight;

        Size bestSize = null;
        Size previousSize = null;

        Log.debug("List of available sizes: ");
        for (Size option : choices)
        {
            float ratio = (float) option.width / option.height;

            Log.debug(option.width + "*" + option.height);

            if (requestedRatio != ratio)
            {
                continue;
            }
            if (option.width == requestedWidth && option.height == requestedHeight)
            {
                return option;
            }
            if (bestSize == null)
            {
                bestSize = option;
            }
            else
            {
                switch (sizeMode)
                {
                    case 1:
                        // Biggest size
                        if (option.height >= bestSize.height && option.width >= bestSize.width)
                        {
                            bestSize = option;
                        }
                        break;
                    case 2:
                        // Smallest size
                        if (option.height <= bestSize.height && option.width <= bestSize.width)
                        {
                            bestSize = option;
                        }
                        break;
                    // The first matching size becomes bestSize before this check runs, so mode 3
                    // tests only from the second match on.
                    case 3:
                        // First size not smaller than requested
                        if (option.width >= requestedWidth && option.height >= requestedHeight)
                        {
                            return option;
                        }
                        break;
                    case 4:
                        // Previous size when it is not bigger than requested
                        if (option.width >= requestedWidth && option.height >= requestedHeight
                            && previousSize.width <= requestedWidth
                            && previousSize.height <= requestedHeight)
                        {
                            return previousSize;
                        }
                        break;
                }
            }
            // Only sizes with a matching ratio reach this line, so in mode 4 previousSize is the
            // previous matching size. For [1280x720, 3840x2160] and a 1920x1080 request, mode 4
            // returns 1280x720.
            previousSize = option;
        }
        return (bestSize != null) ? bestSize : choices.get(0);
    }

    private void hidePreview()
    {
        synchronized (cameraLock)
        {
            if (previewView != null)
            {
                ((SurfaceView) previewView).getHolder().removeCallback(this);
                previewView.destroyDrawingCache();
                previewView.setVisibility(View.GONE);
                previewing = false;
            }
        }
    }

    public static void setFpsRange(Camera.Parameters parameters,
                                   int minFps,
                                   int maxFps)
    {
        // Ranges are in frames per second times 1000. The first range lying fully inside [minFps,
        // maxFps] is chosen, so 30 to 30 needs exactly [30000, 30000]. The parameters change only
        // if that range differs from the current one, and are left untouched when none fits.
        List<int[]> supportedPreviewFpsRanges = parameters.getSupportedPreviewFpsRange();
        Log.debug("Supported FPS ranges: " + formatFpsRanges(supportedPreviewFpsRanges));
        if ((supportedPreviewFpsRanges == null) || supportedPreviewFpsRanges.isEmpty())
        {
            return;
        }
        int[] suitableFpsRange = null;
        for (int[] fpsRange : supportedPreviewFpsRanges)
        {
            int thisMin = fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int thisMax = fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            // Camera FPS ranges are scaled by 1000
            if (thisMin >= (minFps * 1000)
                && thisMax <= (maxFps * 1000))
            {
                suitableFpsRange = fpsRange;
                break;
            }
        }
        if (suitableFpsRange == null)
        {
            Log.debug("No suitable FPS range?");
        }
        else
        {
            int[] currentFpsRange = new int[2];
            parameters.getPreviewFpsRange(currentFpsRange);
            if (!Arrays.equals(currentFpsRange, suitableFpsRange))
            {
                Log.debug("Setting FPS range to " + Arrays.toString(suitableFpsRange));
                parameters
                    .setPreviewFpsRange(suitableFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                                        suitableFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
            else
            {
                Log.debug("FPS range already set to " + Arrays.toString(suitableFpsRange));
            }
        }
    }

    private void setContinuousFocus(@NonNull Camera.Parameters p)
    {
        // Continuous-picture focus is preferred over continuous-video. With neither, or no focus
        // list, the mode stays unchanged.
        if (p.getSupportedFocusModes() != null)
        {
            if (p.getSupportedFocusModes()
                 .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            else if (p.getSupportedFocusModes()
                      .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
    }

    private void setParamZoom(@NonNull Camera.Parameters params, int zoomLevel)
    {
        if (!zoomSupported)
        {
            return;
        }
        Log.debug("zoom was: " + this.zoomLevel);
        // The camera does not see this level until the caller passes params to setParameters.
        this.zoomLevel = zoomLevel;
        params.setZoom(zoomLevel);
    }

    @NonNull
    private static String formatFpsRanges(@Nullable Collection<int[]> fpsRanges)
    {
        if ((fpsRanges == null) || fpsRanges.isEmpty())
        {
            // Output looks like [[15000, 30000], [30000, 30000]].
            return "[]";
        }
        StringBuilder out = new StringBuilder();
        out.append('[');
        Iterator<int[]> it = fpsRanges.iterator();
        while (it.hasNext())
        {
            out.append(Arrays.toString(it.next()));
            if (it.hasNext())
            {
                out.append(", ");
            }
        }
        out.append(']');
        return out.toString();
    }

    @Override
    public void applyZoom(int zoomFactor)
    {
        if (!zoomSupported)
        {
            return;
        }
        // This is a read-modify-write of the parameters. setZoomFactor calls it only while
        // cameraOpened is true.
        Camera.Parameters p = camera.getParameters();
        setParamZoom(p, zoomFactor);
        camera.setParameters(p);
    }

    /**
     * Computes the camera display orientation from the sensor orientation and the display rotation.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    int computeDisplayRotation(@NonNull CameraInfo cameraInfo)
    {
        int rotation = 0;
        // Display rotation in degrees.
        int degrees = 0;

        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        if (manager != null)
        {
            rotation = manager.getDefaultDisplay().getRotation();
        }

        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        synchronized (cameraLock)
        {
            sensorOrientation = cameraInfo.orientation;
        }
        int displayOrientation;
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
        {
            // Front camera preview is mirrored.
            displayOrientation = (sensorOrientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        }
        else
        {
            displayOrientation = (sensorOrientation - degrees + 360) % 360;
        }
        return displayOrientation;
    }

    @Override
    public void setTorch(final boolean enable)
    {
        // Does nothing unless flash is available, a camera is held and the preview is running.
        // Errors from the camera are logged.
        if (isFlashAvailable() && camera != null && previewing)
        {
            Parameters params = null;
            try
            {
                params = camera.getParameters();
                final String flashModeToBeSet = enable ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF;
                params.setFlashMode(flashModeToBeSet);

                synchronized (cameraLock)
                {
                    camera.setParameters(params);
                    torchDirty = true;
                    configDirty = true;
                }
            }
            catch (Exception e)
            {
                Log.error(e);
            }
        }
    }

    @Override
    public int getPreviewFormat()
    {
        return ImageFormat.NV21;
    }

    @Override
    public int getPreviewHeight()
    {
        return previewSize == null ? 0 : previewSize.height;
    }

    @Override
    public int getPreviewWidth()
    {
        return previewSize == null ? 0 : previewSize.width;
    }

    /**
     * Called if auto focus has started or stopped moving.
     *
     * @param start   {@code true} if auto focus has started, or {@code false} if it has stopped.
     * @param camera callback from camera.
     */
    @Override
    public void onAutoFocusMoving(boolean start, Camera camera)
    {
        autoFocusMoving = start;
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera)
    {
        // A frame is forwarded, or it triggers a picture. The picture callback restarts the
        // preview, because taking a picture stops it, and passes the JPEG bytes straight to the
        // listener without the previewing and pause checks.
        if (!pictureRequested)
        {
            deliverFrame(data);
        }
        else
        {
            this.camera.takePicture(null, null, new PictureCallback()
            {
                @Override
                public void onPictureTaken(byte[] data, Camera camera)
                {
                    Log.debug("onPictureTaken");
                    CameraFragment.this.camera.startPreview();
                    CameraListener currentListener = listener;
                    if (currentListener != null)
                    {
                        currentListener.onFrame(data);
                    }
                }
            });
        }

        // Returning the buffer lets the camera fill it again. With buffered callbacks, frames stop
        // once no buffer is queued. Both branches queue the same array.
        final ByteBuffer frameBuffer = buffersByArray.get(data);
        if (frameBuffer != null)
        {
            camera.addCallbackBuffer(frameBuffer.array());
        }
        else
        {
            camera.addCallbackBuffer(data);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        previewView = view.findViewById(ViewIds.previewViewId);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.debug("surfaceChanged");
        if (holder.getSurface() == null)
        {
            // preview surface does not exist
            return;
        }
        // Runs only while the preview is stopped, so surface changes during an active preview do
        // not reconfigure it.
        if (previewing)
        {
            return;
        }

        try
        {
            Camera.Parameters p = camera.getParameters();

            setContinuousFocus(p);
            p.setPreviewFormat(ImageFormat.NV21);
            setParamZoom(p, computeZoomIndex());
            zoomLevel = p.getZoom();

            if (fpsLimited)
            {
                setFpsRange(p, 30, 30);
            }

            int orient = getResources().getConfiguration().orientation;

            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

            // The display size is the lower limit for the view, oriented to portrait or landscape.
            // Portrait display 1080x2340 with surface 1080x2000 gives 1080x2340.
            int smallerDisplayAxis = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            int biggerDisplayAxis = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            int minWidth = (orient == Configuration.ORIENTATION_PORTRAIT) ? smallerDisplayAxis : biggerDisplayAxis;
            int minHeight = (orient == Configuration.ORIENTATION_PORTRAIT) ? biggerDisplayAxis : smallerDisplayAxis;

            int viewWidth = (width < minWidth) ? minWidth : width;
            int viewHeight = (height < minHeight) ? minHeight : height;

            int previewW;
            int previewH;
            // In landscape the axes are swapped, so layoutPreview's height-to-width ratio becomes
            // long over short, the same as the preview ratio.
            switch (orient)
            {
                case Configuration.ORIENTATION_PORTRAIT:
                    previewW = viewWidth;
                    previewH = viewHeight;
                    break;
                default:
                    previewW = viewHeight;
                    previewH = viewWidth;
            }

            int displayRotation = 0;
            // Without a preview size, the sizes and layout stay unset and the rotation stays 0.
            if (previewSize != null)
            {
                p.setPreviewSize(previewSize.width, previewSize.height);
                p.setPictureSize(pictureSize.width, pictureSize.height);
                CameraInfo cameraInfo = new CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                layoutPreview(previewView,
                              previewW,
                              previewH,
                              previewSize.width,
                              previewSize.height);

                displayRotation = computeDisplayRotation(cameraInfo);
            }
            // The preview is stopped before the parameters are applied, since the preview size
            // cannot change while it runs.
            camera.stopPreview();
            camera.setParameters(p);
            torchDirty = true;
            configDirty = true;

            // Orientation of the preview display.
            camera.setDisplayOrientation(displayRotation);

            camera.setPreviewDisplay(holder);

            camera.setAutoFocusMoveCallback(this);

            camera.setPreviewCallbackWithBuffer(this);
            // Four buffers are queued so the camera can fill the next frames while earlier ones
            // are being handled. Each one is registered in buffersByArray.
            camera.addCallbackBuffer(allocateCallbackBuffer(previewSize));
            camera.addCallbackBuffer(allocateCallbackBuffer(previewSize));
            camera.addCallbackBuffer(allocateCallbackBuffer(previewSize));
            camera.addCallbackBuffer(allocateCallbackBuffer(previewSize));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                camera.enableShutterSound(true);
            }

            synchronized (cameraLock)
            {
                // Set before starting, so deliverFrame does not drop the first frames.
                previewing = true;
            }
            camera.startPreview();
            listener.onCameraReady(cameraOpened);
        }
        catch (Exception e)
        {
            // Any failure in the sequence is logged, and the listener is not notified.
            Log.error(e);
            configDirty = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.debug("surfaceCreated");
        if (holder == null || holder.getSurface() == null)
        {
            return;
        }

        // Lets the surface view draw, then attaches the camera to the new surface.
        previewView.setWillNotDraw(false);
        try
        {
            camera.setPreviewDisplay(holder);
        }
        catch (IOException e)
        {
            Log.error(e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.debug("surfaceDestroyed");
        synchronized (cameraLock)
        {
            // Clearing the flag stops frame forwarding and lets the next surfaceChanged
            // reconfigure the camera.
            previewing = false;
        }
    }

    @Override
    public int getLayoutId()
    {
        return LayoutIds.cameraLayout;
    }

    @Override
    public boolean isTorchOn()
    {
        // Reads the parameters from the camera on every call.
        return camera != null
            && camera.getParameters() != null
            && camera.getParameters().getFlashMode() != null
            && camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    protected void startPreview()
    {
        // Returns early if the fragment is not attached or a camera is already open, so repeated
        // onResume calls do not reopen it.
        if (listener == null || cameraOpened)
        {
            return;
        }

        camera = openCameraById(cameraId);
        cameraOpened = (camera != null);

        if (!cameraOpened)
        {
            return;
        }

        // Get camera params
        Parameters cameraParams = camera.getParameters();
        Log.debug("Horizontal angle: " + cameraParams.getHorizontalViewAngle());
        Log.debug("Vertical angle: " + cameraParams.getVerticalViewAngle());
        Log.debug("Focal length: " + cameraParams.getFocalLength());

        // Get available modes
        List<String> supportedFocusModes = cameraParams.getSupportedFocusModes();
        List<String> supportedFlashModes = cameraParams.getSupportedFlashModes();
        List<Size> supportedPreviewSizes = cameraParams.getSupportedPreviewSizes();
        if (supportedPreviewSizes != null)
        {
            previewSize = chooseBestPreviewSize(supportedPreviewSizes);
            Log.debug("Current preview size: " + previewSize.width + "*" + previewSize.height);
        }
        List<Size> supportedPictureSizes = cameraParams.getSupportedPictureSizes();
        if (supportedPictureSizes != null)
        {
            // The picture size follows the preview ratio, and passing false turns picture mode
            // off.
            pictureSize = chooseBestPictureSize(supportedPictureSizes, previewSize, false);
            Log.debug(
                "Current picture size: " + pictureSize.width + "*" + pictureSize.height);
        }

        synchronized (cameraLock)
        {
            autoFocusSupported =
                supportedFocusModes != null && supportedFocusModes.contains(Parameters.FOCUS_MODE_AUTO);
            // The torch needs both the torch flash mode and the device flash feature.
            torchSupported =
                supportedFlashModes != null && supportedFlashModes.contains(Parameters.FLASH_MODE_TORCH)
                    && getContext().getPackageManager()
                                   .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }
        maxZoom = cameraParams.getMaxZoom();
        zoomLevel = cameraParams.getZoom();
        zoomRatios = cameraParams.getZoomRatios();
        zoomSupported = cameraParams.isZoomSupported();
        horizontalViewAngle = cameraParams.getHorizontalViewAngle();
        verticalViewAngle = cameraParams.getVerticalViewAngle();
        focalLength = cameraParams.getFocalLength();

        SurfaceHolder previewHolder = ((SurfaceView) previewView).getHolder();
        // Registering the callback makes the surface callbacks reach surfaceCreated and
        // surfaceChanged once the view is visible.
        previewHolder.addCallback(this);
        previewHolder.setKeepScreenOn(true);

        previewView.setVisibility(View.VISIBLE);

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1000);
        fadeOut.setStartOffset(100);
        fadeOut.setFillAfter(true);
        animating = true;
    }

    @Override
    protected void releaseCamera()
    {
        synchronized (cameraLock)
        {
            if (camera != null)
            {
                // The frame callback is removed before stopping and releasing, so no frames arrive
                // for a released camera.
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            cameraOpened = false;
            buffersByArray.clear();
            autoFocusMoving = false;
            framesPaused = false;
            animating = false;
            pictureRequested = false;
            torchDirty = false;
            configDirty = false;
        }
        // Called outside the block because hidePreview takes cameraLock itself.
        hidePreview();
    }
}
