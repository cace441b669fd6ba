package com.ralnevio.facesdk.error;

import com.ralnevio.common.exception.BaseException;

/**
 * Face processing error keyed by a numeric code set after the base constructor runs. getMessage
 * returns a fixed text for codes 1 to 6, so the message passed to the constructor only shows
 * through the default branch for other codes.
 */
public final class FaceProcessingError extends BaseException {

    public FaceProcessingError(int code, String message) {
        super(message);
        this.errorCode = code;
    }

    @Override
    public int getErrorCode() {
        return super.getErrorCode();
    }

    @Override
    public String getMessage() {
        switch (getErrorCode()) {
            case 1:
                return "Image is empty.";
            case 2:
                return "Face not detected on image.";
            case 3:
                return "Failed to detect landmarks.";
            case 4:
                return "Aligner failed.";
            case 5:
                return "Failed to extract descriptor.";
            case 6:
                return "Face API Service call failed.";
            default:
                return super.getMessage();
        }
    }
}
