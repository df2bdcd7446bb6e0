/*
 * Describes a queued background job for JAXB: an integer id, a status, a type string and a data
 * string. With field access the fields are bound directly, and the accessors serve only Java
 * callers.
 */
package com.elranix.sog.logic.api.job;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A queued background job and its state.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LongRunningJob {

    /**
     * Published in the schema as eJobStatus; with no XmlEnumValue, each constant's name is its XML
     * text, so renaming a constant changes what is sent and accepted.
     */
    @XmlType(name = "eJobStatus")
    @XmlEnum
    public enum eStatus {
        CREATED,
        BUSY,
        SUCCEEDED,
        FAILED;
    }

    @XmlElement(name = "id")
    private Integer id;
    @XmlElement(name = "status")
    private eStatus status;
    @XmlElement(name = "type")
    private String type;
    /**
     * Held as an opaque string; this class never parses or checks it.
     */
    @XmlElement(name = "data")
    private String data;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public eStatus getStatus() {
        return status;
    }

    public void setStatus(eStatus status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
