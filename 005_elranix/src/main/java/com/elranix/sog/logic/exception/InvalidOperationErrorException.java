package com.elranix.sog.logic.exception;

import com.elranix.krest.manager.validator.InvalidOperationError;

/**
 * Checked exception tagged with the code "INVALID_OPERATION", carrying the error data.
 */
public class InvalidOperationErrorException  extends GlamException
{

    private final InvalidOperationError error; // Error data.

    /**
     * Constructor with error data.
     * 
     * @param err
     *        Error data to use.
     */
    public InvalidOperationErrorException(final InvalidOperationError err)
    {
        super("Invalid operation");
        this.sfc = "INVALID_OPERATION";
        this.error = err;
    }

    /**
     * @see com.elranix.sog.logic.exception.GlamException#getError()
     */
    @Override
    public InvalidOperationError getError()
    {
        return this.error;
    }
    
}
