/*
 * Collects the per-item errors of a batch request, and add appends them in call order. isEmpty
 * reports whether any item failed and is kept out of JSON and XML output, so only multiErrors is
 * serialised.
 */
package com.elranix.krest.manager.validator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The errors of a batch request, one entry per failed item.
 */
@XmlRootElement
public class MultiServiceErrorList<T> {

    /**
     * Starts as an empty list, so add and isEmpty work on a new instance; passing null to
     * setMultiErrors makes both of them throw NullPointerException.
     */
    private List<MultiServiceError<T>> multiErrors = new ArrayList<MultiServiceError<T>>();

    public MultiServiceErrorList() {
    }

    public List<MultiServiceError<T>> getMultiErrors() {
        return multiErrors;
    }

    public void setMultiErrors(List<MultiServiceError<T>> multiErrors) {
        this.multiErrors = multiErrors;
    }

    public boolean add(MultiServiceError<T> error) {
        return multiErrors.add(error);
    }

    /**
     * True when no item failed.
     */
    @JsonIgnore
    @XmlTransient
    public boolean isEmpty() {
        return multiErrors.isEmpty();
    }
}
