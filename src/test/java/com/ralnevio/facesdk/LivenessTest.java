/*
 * Drives the liveness and face capture screens under Robolectric against a FaceApiServer that
 * stores uploaded videos in a temporary folder. startLiveness sets up a CameraRig with a front
 * camera, with or without zoom, points the SDK at the server, starts liveness and opens the
 * activity. hold, keepFrame and runSession feed frames and advance the clock to step through a
 * session, click presses buttons inside containers, and await polls while idling until a condition
 * holds. Results reach the shared results list through the SDK callback.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ralnevio.common.CameraFragment;
import com.ralnevio.facesdk.config.DetectionConfig;
import com.ralnevio.facesdk.model.result.LivenessResult;
import com.ralnevio.stubs.FaceApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LivenessTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Started in setUp and stopped in tearDown; serviceFailuresMapToSessionErrors also stops it
     * early to make connections fail.
     */
    private FaceApiServer server;
    private File videos;
    private String url;
    private CameraRig rig;
    /**
     * Filled by the liveness callback that startLiveness registers, and cleared between sessions
     * within one test.
     */
    private final List<LivenessResult> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        videos = temp.newFolder("videos");
        server = FaceApiServer.start(0, videos);
        url = "http://127.0.0.1:" + server.port();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void livenessReturnsLiveResultWithBothFrames() throws Exception {
        // A model name of more bytes than chars, sent in the payload's metadata.
        ShadowBuild.setModel("Pixel \u00e9");
        // This test requires the upload to succeed with that multi-byte model name in the payload.
        LivenessCaptureActivity activity = startLiveness(new DetectionConfig.DetectionConfigBuilder().build(), url, true);

        byte[] first = CameraRig.ovalFrame(0.62f, 0, 0);
        hold(activity, first);
        keepFrame(activity, first);
        // The second step uses a slightly different oval than the kept frame, and the server
        // answers live (status 0); failedAttemptsOfferRetryUntilRetriesAreOver sends the same
        // picture twice and gets not live.
        hold(activity, CameraRig.ovalFrame(0.64f, 0, 0));
        await(() -> !results.isEmpty());

        assertEquals(1, results.size());
        assertNull(results.get(0).getError());
        assertEquals(0, results.get(0).getStatus());
        assertNotNull(results.get(0).getFirstBitmap());
        // The bitmaps field is private, so it is read by reflection to check that both frames are
        // kept.
        Field bitmaps = LivenessResult.class.getDeclaredField("bitmaps");
        bitmaps.setAccessible(true);
        Bitmap[] both = (Bitmap[]) bitmaps.get(results.get(0));
        assertEquals(2, both.length);
        assertNotNull(both[1]);
    }

    @Test
    public void captureScreenUploadsSessionVideoAndDeletesIt() throws Exception {
        // Registers an avc encoder whose buffers hold one frame of WIDTH * HEIGHT * 3 / 2 bytes
        // and which copies input straight to output, so recording can run under Robolectric.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(
                CameraRig.WIDTH * CameraRig.HEIGHT * 3 / 2, CameraRig.WIDTH * CameraRig.HEIGHT * 3 / 2, (i, o) -> o.put(i)));
        // Recordings sit here before upload; the test waits for this folder to be empty to show
        // the file was deleted after the upload.
        File appVideos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "FaceVideo");

        // Closed by the host: stop reason 0, tagged without the liveness prefix.
        String shut = recordOnCaptureScreen(false);
        // The server names the stored video after the session id with a suffix for how the screen
        // closed.
        await(() -> new File(videos, shut + "_1_default.mp4").exists() && emptyFolder(appVideos));
        assertTrue(new File(videos, shut + "_1_default.mp4").length() > 0);
        assertTrue(emptyFolder(appVideos));

        // Closed by the user with the close button: tagged aborted.
        String closed = recordOnCaptureScreen(true);
        await(() -> new File(videos, closed + "_1_aborted.mp4").exists() && emptyFolder(appVideos));
        assertTrue(new File(videos, closed + "_1_aborted.mp4").exists());
        assertTrue(emptyFolder(appVideos));
    }

    @Test
    public void failedAttemptsOfferRetryUntilRetriesAreOver() throws Exception {
        // Two retries allow one more attempt after the first failure.
        LivenessCaptureActivity activity = startLiveness(
                new DetectionConfig.DetectionConfigBuilder().setRetries(2).build(), url, true);
        byte[] face = CameraRig.ovalFrame(0.62f, 0, 0);

        // The same picture twice: the server answers not live; one retry is left.
        runSession(activity, face);
        await(() -> shown(activity, ViewIds.failureView));
        assertTrue(results.isEmpty());

        click(activity, ViewIds.progressContainer, ViewIds.nextButton);
        assertTrue(shown(activity, ViewIds.cameraContainer));

        runSession(activity, face);
        await(() -> !results.isEmpty());
        assertEquals(1, results.size());
        // The second failure is final: it is delivered with code 9, status 1 and the first frame
        // still set.
        assertEquals(9, results.get(0).getError().getCode());
        assertEquals(1, results.get(0).getStatus());
        assertNotNull(results.get(0).getFirstBitmap());
    }

    @Test
    public void closingDeliversCancelOrTheTimeout() throws Exception {
        LivenessCaptureActivity activity = startLiveness(new DetectionConfig.DetectionConfigBuilder().build(), url, true);
        // Closing mid-session delivers code 5 at once, without waiting on the server.
        CameraRig.feed(activity, CameraRig.ovalFrame(0.62f, 0, 0));
        click(activity, ViewIds.uiContainer, ViewIds.actionButton);
        assertEquals(1, results.size());
        assertEquals(5, results.get(0).getError().getCode());

        results.clear();
        activity = startLiveness(new DetectionConfig.DetectionConfigBuilder().build(), url, true);
        hold(activity, CameraRig.ovalFrame(0.62f, 0, 0));
        // At 9.9 seconds past the hold the camera still shows; by 10.1 seconds the failure view is
        // up, but the timeout result (code 6) is delivered only when the retry button is pressed.
        CameraRig.advance(9_900);
        assertTrue(shown(activity, ViewIds.cameraContainer));
        CameraRig.advance(200);
        assertTrue(shown(activity, ViewIds.failureView));
        assertTrue(results.isEmpty());
        click(activity, ViewIds.progressContainer, ViewIds.retryButton);
        assertEquals(1, results.size());
        assertEquals(6, results.get(0).getError().getCode());
    }

    @Test
    public void cameraWithoutZoomReportsAfterTheDialog() throws Exception {
        // Without zoom support a dialog shows first, and code 3 is delivered only after its
        // positive button is pressed.
        startLiveness(new DetectionConfig.DetectionConfigBuilder().build(), url, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(results.isEmpty());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CameraRig.idle();
        assertEquals(1, results.size());
        assertEquals(3, results.get(0).getError().getCode());
    }

    @Test
    public void serviceFailuresMapToSessionErrors() throws Exception {
        // The stand-in answers code 203 to a payload it cannot read (here its faces endpoint):
        // not final, so the retry screen shows and closing it hands over that result. Without a
        // configuration, retries are unlimited.
        LivenessCaptureActivity activity = startLiveness(null, url + "/api/faces?to=", true);
        runSession(activity, CameraRig.ovalFrame(0.62f, 0, 0));
        await(() -> shown(activity, ViewIds.failureView));
        assertTrue(results.isEmpty());
        click(activity, ViewIds.progressContainer, ViewIds.retryButton);
        assertEquals(7, results.get(0).getError().getCode());

        // No server listening: a transport error, final at once.
        results.clear();
        // With the server gone, the upload fails in transport with code 8, which is final, so no
        // retry screen shows.
        server.stop();
        LivenessCaptureActivity second = startLiveness(new DetectionConfig.DetectionConfigBuilder().build(), url, true);
        runSession(second, CameraRig.ovalFrame(0.62f, 0, 0));
        await(() -> !results.isEmpty());
        assertEquals(1, results.size());
        assertEquals(8, results.get(0).getError().getCode());
    }

    /**
     * The server URL and the call to startLivenessWithOptions must come before openScreen, since
     * the activity starts from that state. The zoom camera lists a maximum zoom of 3 with four
     * ratios.
     */
    private LivenessCaptureActivity startLiveness(DetectionConfig config, String serverUrl, boolean zoom) {
        rig = new CameraRig().grant(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        if (zoom) {
            rig.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT,
                    "zoom-supported", "true", "max-zoom", "3", "zoom-ratios", "100,150,200,300");
        } else {
            rig.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, "zoom-supported", "false");
        }
        FaceSDK.getInstance().setServerUrl(serverUrl);
        FaceSDK.getInstance().startLivenessWithOptions(rig.app, config, results::add);
        LivenessCaptureActivity activity = rig.openScreen(LivenessCaptureActivity.class).get();
        CameraRig.startPreview(activity);
        return activity;
    }

    /** Opens the face capture screen, records a few frames, closes it; gives the session id. */
    private String recordOnCaptureScreen(boolean byUser) throws Exception {
        // The result callback is empty; the test checks only the uploaded video.
        rig = new CameraRig().grant(Manifest.permission.CAMERA, Manifest.permission.INTERNET)
                .addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        FaceSDK.getInstance().setServerUrl(url);
        FaceSDK.getInstance().startFaceCapture(rig.app, result -> { });
        ActivityController<FaceCaptureActivity> screen = rig.openScreen(FaceCaptureActivity.class);
        CameraRig.startPreview(screen.get());
        for (int i = 0; i < 3; i++) {
            CameraRig.feed(screen.get(), CameraRig.ovalFrame(0.3f, 0, 0));
        }
        if (byUser) {
            click(screen.get(), ViewIds.uiContainer, ViewIds.actionButton);
        }
        // The screen is taken through pause, stop and destroy before sessionId is read back.
        screen.pause().stop().destroy();
        return screen.get().sessionId;
    }

    /**
     * A folder that does not exist gives a null list and so counts as not empty, which keeps await
     * polling until the folder is there and empty.
     */
    private static boolean emptyFolder(File folder) {
        String[] names = folder.list();
        return names != null && names.length == 0;
    }

    /** Step one, kept frame, step two, all with the same picture. */
    private static void runSession(LivenessCaptureActivity activity, byte[] face) throws Exception {
        hold(activity, face);
        keepFrame(activity, face);
        hold(activity, face);
    }

    /** A face held in the oval for over a second: one step of the session. */
    private static void hold(BaseFaceCaptureActivity<?> activity, byte[] face) throws Exception {
        CameraRig.feed(activity, face);
        CameraRig.advance(1100);
        CameraRig.feed(activity, face);
    }

    /** Ten frames after step one, the last one kept, then the detector's restart a second on. */
    private static void keepFrame(BaseFaceCaptureActivity<?> activity, byte[] frame) throws Exception {
        // CameraFragment keeps its camera in a private field; calling its preview callback
        // directly delivers the ten frames without the clock steps of CameraRig.feed.
        Field field = CameraFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        for (int i = 0; i < 10; i++) {
            // Each call gets its own copy of the frame, so no two callbacks share one array.
            shadowOf((Camera) field.get(CameraRig.camera(activity))).invokePreviewCallback(frame.clone());
        }
        CameraRig.advance(1100);
    }

    private static boolean shown(BaseFaceCaptureActivity<?> activity, int id) {
        return activity.findViewById(id).isShown();
    }

    private static void click(BaseFaceCaptureActivity<?> activity, int containerId, int buttonId) {
        View button = activity.findViewById(containerId).findViewById(buttonId);
        // Asserting visibility first makes a hidden button fail the test instead of being clicked
        // silently.
        assertTrue(button.isShown());
        button.performClick();
        CameraRig.idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, idling each time; a timeout does not fail here,
        // so the assertions after each call catch it.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            CameraRig.idle();
        }
    }
}
