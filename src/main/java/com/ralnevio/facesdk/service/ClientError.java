/*
 * Error model holding a numeric code set in the constructor; getCode returns the base class's
 * value unchanged.
 */
package com.ralnevio.facesdk.service;

import com.ralnevio.common.error.BaseError;

final class ClientError extends BaseError {
    public ClientError(int code) {
        errorCode = code;
    }

    @Override
    public int getCode() {
        return super.getCode();
    }
}
