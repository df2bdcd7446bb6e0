package com.elranix.sog.logic.exception;

import com.elranix.krest.manager.validator.EntityNotFoundError;

/**
 * Checked exception tagged with the code "ENTITY_NOT_FOUND", carrying the field name and value
 * that failed to match.
 */
public class EntityNotFoundException extends GlamException
{
    private final EntityNotFoundError error; // Error data.
    
    /**
     * Constructor with error data.
     * 
     * @param err
     *        Error data to use.
     */
    public EntityNotFoundException(final EntityNotFoundError err)
    {
        super("Entity not found");
        // The inherited sfc field is set directly because no GlamException constructor takes both
        // a message and a code without a cause.
        this.sfc = "ENTITY_NOT_FOUND";
        this.error = err;
    }
    
    /**
     * @see com.elranix.sog.logic.exception.GlamException#getError()
     */
    @Override
    public EntityNotFoundError getError()
    {
        return this.error;
    }
    
    /**
     * Helper method to build the exception.
     * 
     * @param value
     *        Value of the field not found.
     * @return The built exception.
     */
    public static EntityNotFoundException build(
        final String key,
        final String value)
    {
        // A new error object is built on every call, so each exception carries its own field name
        // and value.
        final EntityNotFoundError error = new EntityNotFoundError();
        error.setFieldName(key);
        error.setFieldValue(value);
        return new EntityNotFoundException(error);        
    }
    
    /**
     * Another helper method to build the exception.
     * 
     * @param value
     *        Value of the field not found.
     * @return The built exception.
     */
    public static EntityNotFoundException build(
        final String key,
        final int value)
    {
        // Delegates with the decimal text of the number, e.g. 42 becomes "42".
        return build(key, Integer.toString(value));
    }

}
