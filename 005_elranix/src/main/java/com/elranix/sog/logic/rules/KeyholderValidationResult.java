/*
 * Value holder for the outcome of a keyholder validation: whether it was validated, whether
 * anything changed, and an optional ServiceError describing a failure.
 */
package com.elranix.sog.logic.rules;

import com.elranix.krest.manager.validator.ServiceError;

public class KeyholderValidationResult
{
    private boolean          validated = false;
    private boolean          changed = false;
    private ServiceError     error;
    
    /**
     * The error constructor marks the result as not validated, and changed keeps its default of
     * false.
     */
    public KeyholderValidationResult(ServiceError error)
    {
        this.error = error;
        this.validated = false;
    }
    
    /**
     * Starts with both flags false and no error.
     */
    public KeyholderValidationResult()
    {
        
    }
    
    public boolean isValidated()
    {
        return validated;
    }
    public void setValidated(boolean validated)
    {
        this.validated = validated;
    }
    public ServiceError getError()
    {
        return error;
    }
    public void setError(ServiceError error)
    {
        this.error = error;
    }

    public boolean isChanged()
    {
        return changed;
    }

    public void setChanged(boolean changed)
    {
        this.changed = changed;
    }
}
