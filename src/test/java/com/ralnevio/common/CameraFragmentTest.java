/*
 * Tests how the capture screen's camera fragment picks preview size, picture size, zoom index and
 * view size, using Robolectric's shadow camera. Each case writes camera parameters through open,
 * starts the SDK's face capture and follows the permission screen to the capture screen. It then
 * reads the choice back from the fragment or from the camera in its private field. startPreview
 * hands over a surface and drains the main looper, and the picture-size and zoom cases run only
 * after it.
 */
package com.ralnevio.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import com.ralnevio.facesdk.FaceCaptureActivity;
import com.ralnevio.facesdk.FaceSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

/** The capture screen asks its camera for 1280x720 in size mode 3. */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

    @Test
    public void choosesThePreviewSize() {
        // The expected sizes come from the lists given: 1280x720 when it is listed, otherwise
        // 1600x900 over 1920x1080, and 800x600 over 640x480.
        assertPreview("1280x720", "1280x720,1920x1080,640x360");
        assertPreview("1600x900", "640x360,800x600,1600x900,1920x1080");
        assertPreview("800x600", "800x600,640x480");
    }

    @Test
    public void choosesThePictureSizeOfThePreviewRatio() throws Exception {
        // A 16:9 preview of 1280x720 picks 1920x1080 over 4000x3000 (4:3). An 800x600 preview
        // (4:3) picks 640x480. With no 16:9 size offered, the third case expects 4000x3000.
        assertPicture("1920x1080", "1280x720", "4000x3000,1280x720,1920x1080");
        assertPicture("640x480", "800x600", "1600x1200,640x480,4000x3000");
        assertPicture("4000x3000", "1280x720", "1024x768,4000x3000,2048x1536");
    }

    @Test
    public void zoomsToTheNearestRatioWithinOneToTen() throws Exception {
        // Zoom 5 before the surface; ratios 100,150,200,250,300,400,800,1000,1200 (see open).
        CameraFragment fragment = startPreview(open());
        // The camera's parameters hold zoom 5, yet 0 is expected once the preview runs.
        assertEquals(0, camera(fragment).getParameters().getZoom());
        // A factor of 2 is ratio 200, which is index 2 of the list.
        assertEquals(2, zoom(fragment, 2f));
        // A factor of 2.4 is ratio 240; the nearer of 200 and 250 is 250, index 3.
        assertEquals(3, zoom(fragment, 2.4f));
        assertEquals(7, zoom(fragment, 12f)); // taken as 10: 1000, not 1200
        // A factor of 0.5 is raised to 1, which is ratio 100, index 0.
        assertEquals(0, zoom(fragment, 0.5f));
        // Ratio 800 sits at index 6, but with max-zoom 4 the expected index is 4.
        assertEquals(4, zoom(startPreview(open("max-zoom", "4")), 8f));
        // An empty ratio list leaves the zoom at 0.
        assertEquals(0, zoom(startPreview(open("zoom-ratios", "")), 3f));
    }

    @Test
    @Config(qualifiers = "land")
    public void fitsThePreviewToALandscapeScreen() {
        // A 470x320 screen: a 4:3 preview takes the full height, not the long side on both axes.
        CameraFragment fragment = open("preview-size-values", "640x480");
        // The looper is not drained here; the case reads only the view size that surfaceChanged
        // computes.
        fragment.surfaceChanged(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        }, 0, 470, 320);
        // The full 320 height times 640/480 gives 426.67, which is expected as 426.
        assertEquals("426x320", fragment.getViewWidth() + "x" + fragment.getViewHeight());
    }

    private static void assertPreview(String expected, String sizes) {
        CameraFragment fragment = open("preview-size-values", sizes);
        // The preview size is read straight after open, with no surface handed over.
        assertEquals(expected, fragment.getPreviewWidth() + "x" + fragment.getPreviewHeight());
    }

    private static void assertPicture(String expected, String preview, String pictures) throws Exception {
        // The picture size is read only after startPreview, unlike the preview size.
        CameraFragment fragment = startPreview(open("preview-size-values", preview, "picture-size-values", pictures));
        Camera.Size size = camera(fragment).getParameters().getPictureSize();
        assertEquals(expected, size.width + "x" + size.height);
    }

    private static int zoom(CameraFragment fragment, float factor) throws Exception {
        fragment.setZoomFactor(factor);
        return camera(fragment).getParameters().getZoom();
    }

    private static Camera camera(CameraFragment fragment) throws Exception {
        // The camera is a private field read by reflection, so renaming it breaks these tests.
        Field field = CameraFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(fragment);
    }

    /** Gives the front camera the parameters, then opens the capture screen as a host app does. */
    private static CameraFragment open(String... parameters) {
        Application app = RuntimeEnvironment.getApplication();
        // Granting CAMERA lets the permission screen pass on to the capture screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        // The parameters are written through a camera opened and released here, so that the
        // fragment's own open finds them.
        Camera camera = Camera.open(0);
        Camera.Parameters p = camera.getParameters();
        String[] base = {"preview-size-values", "1280x720", "picture-size-values", "1280x720", "zoom-supported", "true",
                "horizontal-view-angle", "60", "vertical-view-angle", "45", "focal-length", "4.0", "zoom", "5", "max-zoom", "8", "zoom-ratios", "100,150,200,250,300,400,800,1000,1200"};
        for (int i = 0; i < base.length; i += 2) {
            p.set(base[i], base[i + 1]);
        }
        // The case's pairs come after the base pairs, so a repeated key takes the case's value.
        for (int i = 0; i < parameters.length; i += 2) {
            p.set(parameters[i], parameters[i + 1]);
        }
        camera.setParameters(p);
        camera.release();

        // Releasing first clears a capture left open by the previous case; a second start without
        // it reports error 4, as CaptureScreenTest shows.
        FaceSDK.getInstance().releaseFaceCapture(app);
        FaceSDK.getInstance().startFaceCapture(app, result -> { });
        Robolectric.buildActivity(CameraPermissionsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        FaceCaptureActivity activity = Robolectric.buildActivity(FaceCaptureActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The fragment is looked up by the tag the capture screen adds it under.
        return (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag");
    }

    /** Hands the fragment a surface, as the system does once the view is laid out. */
    private static CameraFragment startPreview(CameraFragment fragment) {
        Surface surface = new Surface(new SurfaceTexture(0));
        fragment.surfaceChanged(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        }, 0, 320, 470);
        // Draining the main looper runs the work that surfaceChanged posted.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }
}
