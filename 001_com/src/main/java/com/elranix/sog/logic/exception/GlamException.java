/*
 * Checked exception with an optional message and cause; its constructors pass these to Exception,
 * so callers must catch or declare it.
 */
package com.elranix.sog.logic.exception;

public class GlamException extends Exception { 
    public GlamException() {
    }

    public GlamException(String inMessage) {
        super(inMessage);
    }
    
    public GlamException(String inMessage, Throwable inThrowable) {
        super(inMessage, inThrowable);
    }
    
    public GlamException(Throwable inThrowable) {
        super(inThrowable);
    }
}
