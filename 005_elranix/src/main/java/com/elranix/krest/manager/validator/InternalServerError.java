package com.elranix.krest.manager.validator;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The call failed on the server side (database, unexpected exception): message describes the
 * failure and serviceCode is the SFC_... code.
 */
@XmlRootElement
public class InternalServerError extends ServiceError {

    private String message;
    private String serviceCode;

    /**
     * Deserialisers use this constructor. The type is always INTERNAL_SERVER_ERROR.
     */
    public InternalServerError() {
        super(eServiceErrorType.INTERNAL_SERVER_ERROR);
    }

    public InternalServerError(String message, String serviceCode) {
        this();
        this.message = message;
        this.serviceCode = serviceCode;
    }

    /**
     * A plain property: this class is no exception, so it goes into an error list rather than
     * being thrown.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    @Override
    public String toString() {
        return "InternalServerError[" + serviceCode + " " + message + "]";
    }
}
