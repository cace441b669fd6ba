package com.ralnevio.facesdk.net;

import java.net.HttpURLConnection;

/**
 * Interface to provide connections configuration
 */
public interface ConnectionConfigurator {
    /**
     * LivenessService holds implementations only weakly, so keep a strong reference elsewhere.
     */
    void configure(HttpURLConnection connection);
}
