/*
 * Base checked exception for the logic layer that carries a message, a cause or both, plus a short
 * failure code (sfc) set by constructor or setter. Subclasses override getError to expose their
 * own typed error data.
 */
package com.elranix.sog.logic.exception;

import com.elranix.krest.manager.validator.ServiceError;

public class GlamException extends Exception
{
    /**
     * Protected so subclasses such as EntityNotFoundException can assign the code directly in
     * their constructors; it stays null when a constructor without an sfc argument is used.
     */
    protected String sfc;
    private ServiceError    error;
    
    /**
     * @return the sfc
     */
    public String getSfc()
    {
        return sfc;
    }

    /**
     * @param sfc the sfc to set
     */
    public void setSfc(String sfc)
    {
        this.sfc = sfc;
    }
    
    public GlamException()
    {
        super();
    }
    
    public GlamException(String message)
    {
        super(message);
    }
    
    public GlamException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

    public GlamException(String message, String sfc)
    {
        super(message);
        this.sfc = sfc;
    }

    public GlamException(Throwable throwable)
    {
        super(throwable);
    }

    public GlamException(String message, Throwable throwable, String sfc)
    {
        super(message, throwable);
        this.sfc = sfc;
    }

    public ServiceError getError()
    {
        return error;
    }

}
