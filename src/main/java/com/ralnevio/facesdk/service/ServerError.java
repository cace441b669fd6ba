/*
 * Error model for codes the server reports; the constructor stores the code and getCode returns
 * the base value unchanged.
 */
package com.ralnevio.facesdk.service;

import com.ralnevio.common.error.BaseError;

final class ServerError extends BaseError {
    public ServerError(int code) {
        errorCode = code;
    }

    @Override
    public int getCode() {
        return super.getCode();
    }
}
