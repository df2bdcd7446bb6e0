package com.elranix.sog.logic.exception;

/**
 * The user is not allowed to perform the operation.
 */
public class ForbiddenException extends GlamException
{
    /**
     * The message is handed unchanged to GlamException.
     */
    public ForbiddenException(final String message)
    {
        super(message);
    }
}
