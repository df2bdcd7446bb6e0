/*
 * Holds a bulk schedule upload's id, type, processing status and creation time, and declares the
 * three enums the upload classes use. Its eFault enum also serves as the fault code of
 * BulkScheduleRowFault, and eUploadType is shared with UploadSetting.
 */
package com.elranix.sog.logic.batch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An uploaded bulk schedule file and the state of its processing; createdOn is in seconds since
 * the epoch.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BulkScheduleUpload {

    @XmlType(name = "eUploadType")
    @XmlEnum
    public enum eUploadType {
        DEVICE_SERIAL,
        DEVICE_TYPE;
    }

    /**
     * Named eUploadStatus in the schema so it does not clash with the job status enum, whose Java
     * simple name is also eStatus.
     */
    @XmlType(name = "eUploadStatus")
    @XmlEnum
    public enum eStatus {
        CREATED,
        BUSY,
        COMPLETED,
        FAILED;
    }

    /**
     * Per-row fault codes, read by BulkScheduleRowFault and published as eFault.
     */
    @XmlType(name = "eFault")
    @XmlEnum
    public enum eFault {
        USER_NOT_FOUND,
        DEVICE_NOT_FOUND,
        SITE_NOT_FOUND,
        REASON_NOT_FOUND,
        INVALID_TIME;
    }

    @XmlElement(name = "id")
    private Integer id;
    @XmlElement(name = "type")
    private eUploadType type;
    @XmlElement(name = "status")
    private eStatus status;
    /**
     * Seconds since the epoch, per the class comment, in a boxed Integer that stays null until
     * set.
     */
    @XmlElement(name = "createdOn")
    private Integer createdOn;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public eUploadType getType() {
        return type;
    }

    public void setType(eUploadType type) {
        this.type = type;
    }

    public eStatus getStatus() {
        return status;
    }

    public void setStatus(eStatus status) {
        this.status = status;
    }

    public Integer getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Integer createdOn) {
        this.createdOn = createdOn;
    }
}
