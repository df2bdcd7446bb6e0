package com.elranix.glam.exception;

import com.elranix.sog.logic.exception.GlamException;

/**
 * Raised when IoT input cannot be parsed; the constructors simply pass through to GlamException.
 */
public class IoTParseException extends GlamException {
    public IoTParseException() {
        super();
    }

    public IoTParseException(String msg) {
        super(msg);
    }

    public IoTParseException(String msg, Throwable t) {
        super(msg, t);
    }

    public IoTParseException(Throwable t) {
        super(t);
    }
}
