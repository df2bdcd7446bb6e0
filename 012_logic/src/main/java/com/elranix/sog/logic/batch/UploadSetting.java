/*
 * Stores the column layout a user last chose for one kind of bulk upload, keyed by the upload type
 * shared with BulkScheduleUpload and bound by field for JAXB.
 */
package com.elranix.sog.logic.batch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The column layout a user last used for a type of bulk upload.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UploadSetting {

    @XmlElement(name = "id")
    private Integer id;
    /**
     * Reuses BulkScheduleUpload.eUploadType, so each setting belongs to one upload type.
     */
    @XmlElement(name = "type")
    private BulkScheduleUpload.eUploadType type;
    /**
     * The whole layout is a single string; this class neither splits nor checks it.
     */
    @XmlElement(name = "columns")
    private String columns;
    /**
     * A string user id, in line with the other string user ids in these classes.
     */
    @XmlElement(name = "userId")
    private String userId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public BulkScheduleUpload.eUploadType getType() {
        return type;
    }

    public void setType(BulkScheduleUpload.eUploadType type) {
        this.type = type;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
