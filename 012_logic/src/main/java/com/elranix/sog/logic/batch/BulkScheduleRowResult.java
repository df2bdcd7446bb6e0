/*
 * Reports the state of one line of a bulk schedule upload for JAXB: its own id, the upload id, the
 * line number, a row status, and a fault and a success payload. All fields are plain boxed values
 * or objects set through the setters.
 */
package com.elranix.sog.logic.batch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The outcome of one row (line) of a bulk schedule upload.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BulkScheduleRowResult {

    /**
     * Published as eRowStatus; the constant names are the XML values.
     */
    @XmlType(name = "eRowStatus")
    @XmlEnum
    public enum eRowStatus {
        PARSING,
        PENDING,
        CREATED,
        FAILED;
    }

    @XmlElement(name = "id")
    private Integer id;
    /**
     * Integer key of the owning upload, held as a plain value rather than an object reference.
     */
    @XmlElement(name = "uploadId")
    private Integer uploadId;
    @XmlElement(name = "lineNumber")
    private Integer lineNumber;
    @XmlElement(name = "status")
    private eRowStatus status;
    /**
     * Fault and success are separate nullable fields; nothing here ties either one to status, so
     * both, one or neither may be set whatever the status says.
     */
    @XmlElement(name = "fault")
    private BulkScheduleRowFault fault;
    @XmlElement(name = "success")
    private BulkScheduleRowSuccess success;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getUploadId() {
        return uploadId;
    }

    public void setUploadId(Integer uploadId) {
        this.uploadId = uploadId;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    public eRowStatus getStatus() {
        return status;
    }

    public void setStatus(eRowStatus status) {
        this.status = status;
    }

    public BulkScheduleRowFault getFault() {
        return fault;
    }

    public void setFault(BulkScheduleRowFault fault) {
        this.fault = fault;
    }

    public BulkScheduleRowSuccess getSuccess() {
        return success;
    }

    public void setSuccess(BulkScheduleRowSuccess success) {
        this.success = success;
    }
}
