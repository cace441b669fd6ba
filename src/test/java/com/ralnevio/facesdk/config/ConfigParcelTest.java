/*
 * Writes tracking and detection configs, built with their builders, into a Parcel and reads them
 * back through each class's CREATOR. This checks that modes, flags, retries and the processor
 * class all survive the round trip, including a fragment class declared in this test.
 */
package com.ralnevio.facesdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevio.facesdk.ui.OverlayUiFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigParcelTest {

    /** A host app's own help screen. */
    public static class HostHelp extends OverlayUiFragment {
    }

    @Test
    public void configsKeepEveryValueThroughAParcel() {
        TrackingConfig tracking = copy(new TrackingConfig.TrackingConfigBuilder().setMode(3).setVerbose(true)
                .setProcessorClass(OverlayUiFragment.class).build(), TrackingConfig.CREATOR);
        assertEquals(3, tracking.getMode());
        assertTrue(tracking.isVerbose());
        // Flags never set on the builder come back false.
        assertFalse(tracking.isStrict());
        assertEquals(OverlayUiFragment.class, tracking.getProcessorClass());

        DetectionConfig detection = copy(new DetectionConfig.DetectionConfigBuilder().setMode(1).setStrict(true)
                .setProcessorClass(HostHelp.class).setRetries(4).build(), DetectionConfig.CREATOR);
        assertEquals(1, detection.getMode());
        assertFalse(detection.isVerbose());
        assertTrue(detection.isStrict());
        assertEquals(HostHelp.class, detection.getProcessorClass());
        assertEquals(4, detection.getRetries());
    }

    private static <T> T copy(Parcelable config, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // The position is rewound to 0 so that reading starts where writing began; without it
        // createFromParcel would read past the written data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The copy is complete by now, so the parcel can go back to the pool.
        parcel.recycle();
        return copy;
    }
}
