/*
 * Camera error whose getMessage returns a fixed text for codes 1 to 5 and falls back to the base
 * message for any other code. Unlike the other error types, it passes the code to the base
 * constructor.
 */
package com.ralnevio.facesdk.error;

import com.ralnevio.common.exception.BaseException;

public final class CameraError extends BaseException {
    public CameraError(int code) {
        super(code);
    }

    @Override
    public int getErrorCode() {
        return super.getErrorCode();
    }

    @Override
    public String getMessage() {
        switch (getErrorCode()) {
            case 1:
                return "Cancelled by user.";
            case 2:
                return "Device has no available camera.";
            case 3:
                return "Application does not have camera permission.";
            case 4:
                return "In process already.";
            case 5:
                return "Context is null.";
            default:
                return super.getMessage();
        }
    }
}
