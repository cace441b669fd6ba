package com.ralnevio.facesdk.service;

/**
 * The type Api response.
 */
final class ApiResponse {

    /**
     * Callers treat a null error as success and only then parse body.
     */
    String body;
    ApiError error;

    /**
     * Instantiates a new Api response.
     *
     * @param body  the body
     * @param error the error
     */
    ApiResponse(String body, ApiError error) {
        this.body = body;
        this.error = error;
    }
}
