package com.elranix.glam.exception;

import com.elranix.sog.logic.exception.GlamException;

/**
 * Raised when a looked-up entity does not exist. It is built either from a message and a service
 * code, or from the property searched on and the value that matched nothing; the latter carries the
 * SFC_NOT_FOUND code.
 */
public class UnknownEntityException extends GlamException {

    private static final String SFC_NOT_FOUND = "SFC_NOT_FOUND";

    private final String property;
    private final Object value;

    public UnknownEntityException(String message, String sfc) {
        super(message, sfc);
        // This form has no property or value; both getters return null.
        this.property = null;
        this.value = null;
    }

    /**
     * For example ("endrolSchedId", 12) gives the message "Unknown endrolSchedId 12".
     */
    public UnknownEntityException(String property, Object value) {
        // A null value is printed as null, giving for example "Unknown endrolSchedId null".
        this(property, value, "Unknown " + property + " " + value);
    }

    public UnknownEntityException(String property, Object value, String message) {
        // Every property-based form carries SFC_NOT_FOUND, whatever the message.
        super(message, SFC_NOT_FOUND);
        this.property = property;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
