package com.ralnevio.facesdk.service;

import com.ralnevio.common.error.BaseError;
import com.ralnevio.facesdk.net.ConnectionConfigurator;

import org.json.JSONObject;

/**
 * The type Upload request.
 */
public class UploadRequest extends ApiRequest<ApiResponse, BaseError> {

    /**
     * Instantiates a new Upload request.
     *
     * @param url                 the url
     * @param requestConfigurator the request configurator
     */
    UploadRequest(String url, ConnectionConfigurator requestConfigurator) {
        super(url, requestConfigurator);
    }

    /**
     * Parse error json
     *
     * @param json Received json
     * @return Parsed error
     */
    @Override
    protected BaseError parseError(JSONObject json) {
        // Always null, so upload replies are never inspected for error codes in their JSON.
        return null;
    }
}
