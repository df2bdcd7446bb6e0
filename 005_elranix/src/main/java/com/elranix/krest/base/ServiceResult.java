package com.elranix.krest.base;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A {@link Result} that also carries the errors of the service call (a ServiceErrorList,
 * MultiServiceErrorList, ...) in serviceResult.
 */
@XmlRootElement
public class ServiceResult<T, E> extends Result<T> {

    /**
     * The concrete error class must be known to the JAXB context for its fields to be written.
     */
    private E serviceResult;

    public ServiceResult() {
    }

    public E getServiceResult() {
        return serviceResult;
    }

    public void setServiceResult(E serviceResult) {
        this.serviceResult = serviceResult;
    }
}
