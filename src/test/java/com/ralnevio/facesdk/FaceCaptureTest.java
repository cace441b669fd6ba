/*
 * Checks under Robolectric that the face capture screen hands back one successful result once a
 * face frame has been held in the oval across a clock advance of over a second. CameraRig grants
 * the camera permission and adds one front camera, FaceSDK is started with a callback that
 * collects results, and frames are then fed to the opened activity.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.hardware.Camera;

import com.ralnevio.facesdk.model.result.FaceResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceCaptureTest {

    @Test
    public void capturesTheFaceHeldInTheOval() throws Exception {
        CameraRig rig = new CameraRig().grant(Manifest.permission.CAMERA)
                .addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        List<FaceResult> results = new ArrayList<>();
        FaceSDK.getInstance().startFaceCapture(rig.app, results::add);
        FaceCaptureActivity activity = rig.openScreen(FaceCaptureActivity.class).get();
        CameraRig.startPreview(activity);

        byte[] face = CameraRig.ovalFrame(0.45f, 0, 0);
        CameraRig.feed(activity, face);
        // The frames on either side of this 1.1 second advance make up the hold; the extra feed
        // after it checks that no second result is delivered.
        CameraRig.advance(1100);
        CameraRig.feed(activity, face);
        CameraRig.feed(activity, face);

        assertEquals(1, results.size());
        assertNull(results.get(0).getError());
        assertNotNull(results.get(0).getFace().getBitmap());
        assertEquals(540, results.get(0).getFace().getBitmap().getWidth());
    }
}
