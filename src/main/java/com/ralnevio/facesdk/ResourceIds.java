/*
 * Gives four drawable resource ids from R fixed public constant names for code outside the
 * generated class.
 */
package com.ralnevio.facesdk;

public final class ResourceIds {
    public static final int overlayFrame = R.drawable.overlay_frame;
    public static final int overlayHint = R.drawable.overlay_hint;
    public static final int overlayLabel = R.drawable.overlay_label;
    public static final int overlayBackdrop = R.drawable.overlay_backdrop;
}
