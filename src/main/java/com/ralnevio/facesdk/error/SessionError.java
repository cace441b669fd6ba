package com.ralnevio.facesdk.error;

import com.ralnevio.common.exception.BaseException;

/**
 * Session error keyed by a numeric code, built with or without a message. getMessage maps codes 1
 * to 9 to fixed texts and otherwise uses the base message.
 */
public final class SessionError extends BaseException {

    public SessionError(int code) { this.errorCode = code; }

    public SessionError(int code, String message) {
        super(message);
        this.errorCode = code;
    }

    @Override
    public int getErrorCode() {
        return super.getErrorCode();
    }

    @Override
    public String getMessage() {
        // Reads the errorCode field directly rather than through getErrorCode.
        switch (errorCode) {
            case 1:
                return "Context is null.";
            case 2:
                return "In process already.";
            case 3:
                return "Zoom is not supported by camera.";
            case 4:
                return "Service is missing a valid licence.";
            case 5:
                return "Cancelled by user.";
            case 6:
                return "Face capture processing timeout.";
            case 7:
                return "Face API Service call failed.";
            case 8:
                return "Liveness check failed.";
            case 9:
                return "The number of attempts is over.";
            default:
                return super.getMessage();
        }
    }
}
