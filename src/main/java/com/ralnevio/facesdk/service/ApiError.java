package com.ralnevio.facesdk.service;

import com.ralnevio.common.error.BaseError;

/**
 * The type Api error.
 */
final class ApiError extends BaseError {

    /**
     * Null unless setInnerError is called.
     */
    private BaseError innerError;

    /**
     * Instantiates a new Api error.
     *  @param errorCode the error code
     */
    public ApiError(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Instantiates a new Api error.
     *  @param errorCode the error code
     * @param message   the message
     */
    public ApiError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Gets inner error.
     *
     * @return the inner error
     */
    public BaseError getInnerError() {
        return innerError;
    }

    /**
     * Sets inner error.
     *
     * @param innerError the inner error
     */
    public void setInnerError(BaseError innerError) {
        this.innerError = innerError;
    }

    /**
     * Gets error code.
     *
     * @return the error code
     */
    @Override
    public int getErrorCode() {
        return super.getErrorCode();
    }

}
