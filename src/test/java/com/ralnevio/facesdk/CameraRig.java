package com.ralnevio.facesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ralnevio.common.CameraFragment;
import com.ralnevio.common.utils.AppContext;
import com.ralnevio.facesdk.detector.FaceTracker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The phone of the screen tests: a camera with the given parameters, frames of a bright oval on a
 * dark ground, and the host app's start of the SDK's screens.
 */
final class CameraRig {
    static final int WIDTH = 1280;
    static final int HEIGHT = 720;

    final Application app = RuntimeEnvironment.getApplication();

    /** The phone starts the providers that the manifest declares when the app starts. */
    CameraRig() {
        FaceSDK.instance = null;
        Robolectric.buildContentProvider(AppContext.class).create("com.ralnevio.facesdk.appcontext");
    }

    /** Adds a camera facing the given way with the sensor turned 270 degrees and a 1280x720 preview. */
    CameraRig addCamera(int id, int facing, String... parameters) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        p.set("preview-size-values", WIDTH + "x" + HEIGHT);
        p.set("picture-size-values", WIDTH + "x" + HEIGHT);
        p.set("horizontal-view-angle", "60");
        p.set("vertical-view-angle", "45");
        p.set("focal-length", "4.0");
        for (int i = 0; i < parameters.length; i += 2) {
            p.set(parameters[i], parameters[i + 1]);
        }
        camera.setParameters(p);
        camera.release();
        return this;
    }

    CameraRig grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        return this;
    }

    /** Follows the SDK's start: the permission screen, then the capture screen it opens. */
    <T extends Activity> ActivityController<T> openScreen(Class<T> type) {
        Intent permissionIntent = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(com.ralnevio.common.CameraPermissionsActivity.class, permissionIntent).setup();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts the preview on a surface of the test's own, as the system does once the view is laid out. */
    static CameraFragment startPreview(BaseFaceCaptureActivity<?> activity) {
        CameraFragment fragment = camera(activity);
        Surface surface = new Surface(new SurfaceTexture(0));
        fragment.surfaceChanged(new SurfaceHolder() {
            public void addCallback(Callback callback) { }
            public void removeCallback(Callback callback) { }
            public boolean isCreating() { return false; }
            public void setType(int type) { }
            public void setFixedSize(int width, int height) { }
            public void setSizeFromLayout() { }
            public void setFormat(int format) { }
            public void setKeepScreenOn(boolean screenOn) { }
            public Canvas lockCanvas() { return null; }
            public Canvas lockCanvas(Rect dirty) { return null; }
            public void unlockCanvasAndPost(Canvas canvas) { }
            public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 470); }
            public Surface getSurface() { return surface; }
        }, 0, 320, 470);
        idle();
        return fragment;
    }

    /** Hands the camera's callback one frame, then waits until the detector's thread is done with it. */
    static void feed(BaseFaceCaptureActivity<?> activity, byte[] frame) throws Exception {
        Field camera = CameraFragment.class.getDeclaredField("camera");
        camera.setAccessible(true);
        shadowOf((Camera) camera.get(camera(activity))).invokePreviewCallback(frame.clone());
        Field busy = FaceTracker.class.getDeclaredField("busy");
        busy.setAccessible(true);
        for (long deadline = System.currentTimeMillis() + 10000;
             (boolean) busy.get(activity.faceDetector) && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(5);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CameraFragment camera(BaseFaceCaptureActivity<?> activity) {
        return (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag");
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * An NV21 frame from a sensor turned 270 degrees: a bright oval, upright on the screen, its
     * height a share of the upright image's height and tilted by the given degrees, centred unless
     * shifted (upright pixels) to the right.
     */
    static byte[] ovalFrame(float heightShare, float tiltDegrees, int shiftRight) {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        java.util.Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            frame[i] = 20;
        }
        // Upright (u, v) from raw (x, y) for a 270 degree clockwise turn: u = y, v = WIDTH - 1 - x.
        double a = heightShare * WIDTH / 2;
        double b = a * 0.65;
        double t = Math.toRadians(tiltDegrees);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double u = y - HEIGHT / 2.0 - shiftRight;
                double v = WIDTH - 1 - x - WIDTH / 2.0;
                double ur = u * Math.cos(t) + v * Math.sin(t);
                double vr = -u * Math.sin(t) + v * Math.cos(t);
                if ((ur * ur) / (b * b) + (vr * vr) / (a * a) <= 1) {
                    frame[y * WIDTH + x] = (byte) 220;
                }
            }
        }
        return frame;
    }
}
