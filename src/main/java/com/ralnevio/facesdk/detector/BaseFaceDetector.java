package com.ralnevio.facesdk.detector;

abstract class BaseFaceDetector {

    private boolean released = false;

    protected com.google.android.gms.vision.c.c_2 detector;

    /**
     * Also counts as released whenever detector.c() returns false, so release() then skips
     * detector.a().
     */
    public boolean isReleased() {
        return released || !detector.c();
    }

    public void release() {
        com.ralnevio.common.util.Log.debug("Release face detector");
        // A second call only logs and returns.
        if (isReleased()) {
            return;
        }
        detector.a();
        released = true;
    }
}
