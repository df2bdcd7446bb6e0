package com.elranix.krest.manager.validator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The errors of one service call, in the order they were added. Serialised as a plain list.
 */
public class ServiceErrorList extends ArrayList<ServiceError> {

    private static final long serialVersionUID = 1L;

    public ServiceErrorList() {
    }

    /**
     * The list itself, for callers that work on the list view.
     */
    @JsonIgnore
    @XmlTransient
    public List<ServiceError> getServiceErrorList() {
        return this;
    }
}
