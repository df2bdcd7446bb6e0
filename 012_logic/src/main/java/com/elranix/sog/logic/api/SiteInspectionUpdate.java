/*
 * Carries the request that resolves an inspection, made up of its id, an exception flag and a
 * comment, bound by field for JAXB.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Resolution of a pending inspection: whether the open locks are accepted as an exception.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SiteInspectionUpdate {

    @XmlElement(name = "id")
    private Integer id;
    /**
     * exception is a primitive boolean, unlike the other flags in this package. It is false when
     * the element is absent, and it is always written, never omitted.
     */
    @XmlElement(name = "exception")
    private boolean exception;
    @XmlElement(name = "comment")
    private String comment;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isException() {
        return exception;
    }

    public void setException(boolean exception) {
        this.exception = exception;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
