/*
 * Runs the SDK's capture screens end to end on Robolectric. CameraRig supplies shadow cameras,
 * synthetic oval frames and the host app's start sequence. The tests cover the start guards and
 * their error codes, hints driven by the detector, oval geometry in FaceAreaView, the choice of
 * camera, the close, swap and light buttons, a guide fragment supplied by the host, and release.
 * Each test builds a new CameraRig, which clears the FaceSDK singleton. Results come back through
 * callbacks into lists, so the assertions index them in the order they were delivered.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.facesdk.config.TrackingConfig;
import com.ralnevio.facesdk.model.result.FaceResult;
import com.ralnevio.facesdk.model.result.LivenessResult;
import com.ralnevio.facesdk.ui.HelpUiFragment;
import com.ralnevio.facesdk.view.FaceAreaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {

    /** A host app's own guide screen, built on the SDK's layout. */
    public static class HostUi extends HelpUiFragment {
        public HostUi() { }
        @Override protected int getLayoutId() { return LayoutIds.resultView; }
        @Override protected View findClickTarget(View v) { return v.findViewById(ViewIds.actionButton); }
        @Override protected View findNavView(View v) { return v.findViewById(ViewIds.navButton); }
        @Override protected View findHelpView(View v) { return v.findViewById(ViewIds.flashButton); }
        @Override protected TextView findHintView(View v) { return v.findViewById(ViewIds.hintText); }
    }

    @Test
    public void startGuardsReportErrorsThroughTheCallback() {
        CameraRig rig = new CameraRig();
        List<FaceResult> faces = new ArrayList<>();
        List<LivenessResult> liveness = new ArrayList<>();
        FaceSDK sdk = FaceSDK.getInstance();
        // With a null callback there is nowhere to report, and no screen is started.
        sdk.startFaceCapture(rig.app, null);
        assertNull(shadowOf(rig.app).getNextStartedActivity());
        sdk.startFaceCapture(null, faces::add);
        sdk.startLiveness(null, liveness::add);
        sdk.startFaceCapture(rig.app, faces::add);
        sdk.startFaceCapture(rig.app, faces::add);
        sdk.startLiveness(rig.app, liveness::add);
        // A null app gives 5 for face capture but 1 for liveness. A second start while one is
        // pending gives 4 for face capture, and a liveness start at that point gives 2. The
        // accepted start adds no result yet.
        assertEquals(5, faces.get(0).getError().getErrorCode());
        assertEquals(4, faces.get(1).getError().getErrorCode());
        assertEquals(1, liveness.get(0).getError().getErrorCode());
        assertEquals(2, liveness.get(1).getError().getErrorCode());

        // No permission: denied at the permission screen's request (there is no camera either).
        CameraPermissionsActivity permissions = Robolectric.buildActivity(CameraPermissionsActivity.class,
                shadowOf(rig.app).getNextStartedActivity()).setup().get();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        // Denying CAMERA here becomes error 3 when the capture screen is created.
        permissions.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        createScreen(rig);
        assertEquals(3, faces.get(2).getError().getErrorCode());

        // Permission granted, but no camera at all.
        rig.grant(Manifest.permission.CAMERA);
        // A new start is accepted once the denied one has ended.
        sdk.startFaceCapture(rig.app, faces::add);
        Robolectric.buildActivity(CameraPermissionsActivity.class, shadowOf(rig.app).getNextStartedActivity()).setup();
        createScreen(rig);
        assertEquals(2, faces.get(3).getError().getErrorCode());
        // Exactly four face results, so no start reported twice.
        assertEquals(4, faces.size());
    }

    @Test
    public void hintsFollowTheFaceStatus() throws Exception {
        CameraRig rig = new CameraRig().grant(Manifest.permission.CAMERA)
                .addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        FaceSDK.getInstance().startFaceCapture(rig.app, result -> { });
        FaceCaptureActivity activity = rig.openScreen(FaceCaptureActivity.class).get();
        CameraRig.startPreview(activity);
        // The count is taken after the preview starts. Since it covers every "pool-" thread in the
        // JVM, only the difference is checked.
        int threads = detectionThreads();

        // The order matters: each frame must change the hint from the one before, and "not
        // centered" comes before the statuses that follow it.
        assertHint(activity, StringResources.FACE_TOO_BIG, 0.8f, 0, 0);
        assertHint(activity, StringResources.MOVE_CLOSER, 0.36f, 0, 0);
        assertHint(activity, StringResources.FACE_NOT_CENTERED, 0.45f, 0, 80);
        assertHint(activity, StringResources.LOOK_STRAIGHT, 0.45f, 12, 0);
        assertHint(activity, StringResources.FACE_OK, 0.45f, 0, 0);
        // All five frames went through the screen's one detection thread.
        assertTrue(detectionThreads() - threads <= 1);
    }

    @Test
    public void ovalStaysUprightAndCentredInTheView() {
        CameraRig rig = new CameraRig().grant(Manifest.permission.CAMERA)
                .addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        FaceSDK.getInstance().startFaceCapture(rig.app, result -> { });
        FaceAreaView area = rig.openScreen(FaceCaptureActivity.class).get().faceAreaView;

        // A view shorter than the preview's 264x470: the oval is centred in what shows.
        area.measure(View.MeasureSpec.makeMeasureSpec(264, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        area.layout(0, 0, 264, 400);
        // The view is 400 high against a 470-high preview, so the expected centre is 200, half the
        // view, not 235; 132 is half of 264.
        area.setOvalGeometry(720, 1280, 264, 470, 1, 0, 0);
        assertEquals(200, area.getOvalRectF().centerY(), 0.5f);
        assertEquals(132, area.getOvalRectF().centerX(), 0.5f);

        // A landscape view: the oval is still taller than wide.
        area.measure(View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(264, View.MeasureSpec.EXACTLY));
        area.layout(0, 0, 470, 264);
        // Frame and preview are both landscape here, yet the oval must stay taller than it is
        // wide.
        area.setOvalGeometry(1280, 720, 470, 264, 1, 0, 0);
        assertTrue(area.getOvalRectF().height() > area.getOvalRectF().width());
    }

    @Test
    public void mirroredFrontCameraSeesACentredFaceInTheOval() throws Exception {
        CameraRig rig = new CameraRig().grant(Manifest.permission.CAMERA)
                .addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK)
                .addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        FaceSDK.getInstance().startFaceCapture(rig.app, result -> { });
        FaceCaptureActivity activity = rig.openScreen(FaceCaptureActivity.class).get();
        CameraRig.startPreview(activity);
        // The back camera is at id 0 and the front camera at 1, so id 1 shows that the front
        // camera was chosen.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // A centred oval reads as FACE_OK from the front camera, with the frame turned for its 270
        // degree sensor.
        assertHint(activity, StringResources.FACE_OK, 0.45f, 0, 0);
    }

    @Test
    public void closeSwapLightAndHostUiControlTheScreen() throws Exception {
        CameraRig rig = new CameraRig().grant(Manifest.permission.CAMERA)
                .addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT)
                .addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        List<FaceResult> results = new ArrayList<>();
        // Without a configuration the screen opens with its defaults.
        FaceSDK.getInstance().startFaceCaptureWithOptions(rig.app, null, results::add);
        FaceCaptureActivity closed = rig.openScreen(FaceCaptureActivity.class).get();
        CameraRig.startPreview(closed);
        // The action button closes the screen with error 1, like the back press further down.
        closed.findViewById(ViewIds.actionButton).performClick();
        assertEquals(1, results.get(0).getError().getErrorCode());
        assertTrue(closed.isFinishing());

        TrackingConfig config = new TrackingConfig.TrackingConfigBuilder()
                .setVerbose(true).setProcessorClass(HostUi.class).build();
        FaceSDK.getInstance().startFaceCaptureWithOptions(rig.app, config, results::add);
        FaceCaptureActivity activity = rig.openScreen(FaceCaptureActivity.class).get();
        CameraRig.startPreview(activity);
        // The guide fragment under "uiTag" is the host's class, built from the configuration.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("uiTag") instanceof HostUi);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The swap button is visible because two cameras exist.
        View swap = activity.findViewById(ViewIds.navButton);
        assertEquals(View.VISIBLE, swap.getVisibility());
        swap.performClick();
        // The preview is started again after the swap, before checking which camera was opened
        // last.
        CameraRig.startPreview(activity);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        View light = activity.findViewById(ViewIds.flashButton);
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        // Switching the light on sets window brightness to the full 1 and turns the overlay shade
        // white. Switching it off restores the earlier brightness and a black shade.
        light.performClick();
        assertTrue(activity.isFlashOn());
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(0xFFFFFF, overlayShade(activity));
        light.performClick();
        assertFalse(activity.isFlashOn());
        assertEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(0x000000, overlayShade(activity));

        activity.onBackPressed();
        assertEquals(1, results.get(1).getError().getErrorCode());
        // Two results in all: the swap and the light report nothing.
        assertEquals(2, results.size());

        // The host's guide in a screen that does not listen: its light button does nothing.
        FragmentActivity plain = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow makes the host's views exist at once, so the click can find them.
        plain.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HostUi()).commitNow();
        plain.findViewById(ViewIds.flashButton).performClick();
        assertEquals(brightness, plain.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void releaseClosesTheScreenAndDropsTheCallback() {
        CameraRig rig = new CameraRig().grant(Manifest.permission.CAMERA)
                .addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        List<FaceResult> results = new ArrayList<>();
        FaceSDK.getInstance().startFaceCapture(rig.app, results::add);
        FaceCaptureActivity activity = rig.openScreen(FaceCaptureActivity.class).get();
        CameraRig.startPreview(activity);

        // After release, the screen finishes and a later close adds nothing to the list.
        FaceSDK.getInstance().releaseFaceCapture(rig.app);
        CameraRig.idle();
        assertTrue(activity.isFinishing());
        activity.findViewById(ViewIds.actionButton).performClick();
        assertTrue(results.isEmpty());
    }

    /** Live threads of the executors that the SDK starts, whose names begin "pool-". */
    private static int detectionThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Counts every thread in the JVM with this prefix, including those of earlier tests.
            if (thread.getName().startsWith("pool-")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Feeds one frame of an oval and waits, with a deadline, for the hint to read the given string
     * once its 250 ms fade-in is over. The clock moves at most 1 s, well within the 3 s that any
     * face status keeps the "not centered" loop from coming back.
     */
    private static void assertHint(FaceCaptureActivity activity, int string, float heightShare, float tilt, int shift)
            throws Exception {
        CameraRig.feed(activity, CameraRig.ovalFrame(heightShare, tilt, shift));
        String expected = activity.getString(string);
        TextView hint = activity.findViewById(ViewIds.hintText);
        // Sleeping gives the detector thread real time. advance moves the paused main looper's
        // clock so that the fade-in and delayed posts run. At most 100 rounds of 10 ms gives the 1
        // s limit.
        for (int i = 0; i < 100 && !expected.contentEquals(hint.getText()); i++) {
            Thread.sleep(20);
            CameraRig.advance(10);
        }
        assertEquals(expected, hint.getText().toString());
    }

    /**
     * Creates the capture screen the permission screen started. A screen that finishes in onCreate
     * is neither started nor resumed, as on a phone.
     */
    private static void createScreen(CameraRig rig) {
        // create alone, because a screen that finishes in onCreate goes no further.
        Robolectric.buildActivity(FaceCaptureActivity.class, shadowOf(rig.app).getNextStartedActivity()).create();
    }

    /**
     * The colour of the overlay's shade, as Robolectric's canvas records it ("draw color N"). Its
     * legacy Paint keeps the alpha apart from the colour, so only the RGB part is compared.
     */
    private static int overlayShade(FaceCaptureActivity activity) {
        // The canvas matches the 320x470 surface that startPreview hands over.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        activity.findViewById(ViewIds.faceAreaView).draw(canvas);
        Matcher m = Pattern.compile("draw color (-?\\d+)").matcher(shadowOf(canvas).getDescription());
        // The placeholder stays if no draw color was recorded, so neither expected shade can match
        // by chance.
        int color = 0x123456;
        // The description accumulates every call, so the last draw color found wins.
        while (m.find()) {
            color = Integer.parseInt(m.group(1));
        }
        return color & 0xFFFFFF;
    }
}
