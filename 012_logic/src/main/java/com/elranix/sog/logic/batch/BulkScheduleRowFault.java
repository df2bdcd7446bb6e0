/*
 * Gives the reason a bulk schedule upload row failed: a fault code from the upload's eFault enum
 * and a free-text message, both bound by field.
 */
package com.elranix.sog.logic.batch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Why a row of a bulk schedule upload could not be used.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BulkScheduleRowFault {

    /**
     * Reuses BulkScheduleUpload.eFault, so a fault kind added there becomes usable here as well.
     */
    @XmlElement(name = "fault")
    private BulkScheduleUpload.eFault fault;
    @XmlElement(name = "message")
    private String message;

    public BulkScheduleUpload.eFault getFault() {
        return fault;
    }

    public void setFault(BulkScheduleUpload.eFault fault) {
        this.fault = fault;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
