package com.ralnevio.facesdk.error;

import com.ralnevio.common.exception.BaseException;

/**
 * Processor error keyed by a numeric code; it can be built with or without a message. getMessage
 * returns a fixed text for codes 1 to 11, and only other codes fall back to the base message.
 */
public final class ProcessorError extends BaseException {

    public ProcessorError(int code) {
        this.errorCode = code;
    }

    /**
     * The message reaches getMessage only through the default branch.
     */
    public ProcessorError(int code, String message) {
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
                return "Invalid license.";
            case 7:
                return "Face processor not initialized.";
            case 8:
                return "Command is not supported.";
            case 9:
                return "Command parameters read error.";
            case 10:
                return "Face API Service call failed.";
            case 11:
                return "MatchFaces check failed.";
            default:
                return super.getMessage();
        }
    }
}
