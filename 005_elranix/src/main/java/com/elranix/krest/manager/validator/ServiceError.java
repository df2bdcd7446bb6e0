package com.elranix.krest.manager.validator;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One error reported by a service call. The subclasses set errorType and add their own details;
 * fieldName names the input field or entity key the error is about.
 * <p>
 * Lists of errors are declared as ServiceError, so a client reads every entry back as this class
 * and skips the properties only a subclass has.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceError {

    /**
     * These constants are written by name, so renaming one changes the value clients read.
     */
    public enum eServiceErrorType {
        VALIDATION,
        ENTITY_NOT_FOUND,
        INVALID_OPERATION,
        UNIQUENESS,
        INTERNAL_SERVER_ERROR
    }

    private eServiceErrorType errorType;
    private String fieldName;

    /**
     * Deserialisers use this constructor. It leaves errorType null until the data sets it.
     */
    public ServiceError() {
    }

    /**
     * Subclasses fix their own type through this constructor.
     */
    protected ServiceError(eServiceErrorType errorType) {
        this.errorType = errorType;
    }

    public eServiceErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(eServiceErrorType errorType) {
        this.errorType = errorType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String toString() {
        // getClass gives each subclass its own name here.
        return getClass().getSimpleName() + "[" + errorType + " " + fieldName + "]";
    }
}
