package com.ralnevio.facesdk.service;

/**
 * Key of the liveness payload's XOR encoding, shared with the face API server that decodes it.
 */
public final class PayloadKey {
    private PayloadKey() {
    }

    public static String getKey() {
        return "ralnevio-facesdk-liveness-v1";
    }
}
