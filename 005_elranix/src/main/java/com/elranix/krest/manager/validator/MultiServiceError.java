package com.elranix.krest.manager.validator;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The errors that one item of a batch request ran into: object is the item, errors its errors.
 */
@XmlRootElement
public class MultiServiceError<T> {

    private T object;
    /**
     * Starts empty, so errors can be added without a null check. The two-argument constructor and
     * the setter replace this list with whatever they get, null included.
     */
    private ServiceErrorList errors = new ServiceErrorList();

    /**
     * Deserialisers use this constructor.
     */
    public MultiServiceError() {
    }

    public MultiServiceError(T object) {
        this.object = object;
    }

    public MultiServiceError(T object, ServiceErrorList errors) {
        this.object = object;
        this.errors = errors;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public ServiceErrorList getErrors() {
        return errors;
    }

    public void setErrors(ServiceErrorList errors) {
        this.errors = errors;
    }
}
