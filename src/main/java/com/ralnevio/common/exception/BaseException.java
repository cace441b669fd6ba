package com.ralnevio.common.exception;

/**
 * Base of the SDK's errors: an error code and a message. getCode and getErrorCode read the same
 * code.
 */
public class BaseException extends Exception
{
    protected int errorCode;

    public BaseException()
    {
    }

    public BaseException(int code)
    {
        errorCode = code;
    }

    public BaseException(String message)
    {
        super(message);
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public int getCode()
    {
        return errorCode;
    }
}
