package com.ralnevio.facesdk.service;

import com.ralnevio.common.error.BaseError;

final class ServerError extends BaseError {
    public ServerError(int i) {
        errorCode = i;
    }

    @Override
    public int getCode() {
        return super.getCode();
    }
}
