package com.ralnevio.common.error;

import com.ralnevio.common.exception.BaseException;

/**
 * The same base error under the name the service layer uses.
 */
public class BaseError extends BaseException
{
    public BaseError()
    {
    }

    public BaseError(String message)
    {
        super(message);
    }
}
