package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Outcome of a firmware upload: the id of the stored firmware.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FirmwareUploadResult")
public class FirmwareUploadResult {
    /**
     * id is an Integer and may be null.
     */
    @XmlElement(name = "id")
    private Integer id;
    /**
     * success is a primitive boolean, so a result built with the no-argument constructor or read
     * without a success element reports false.
     */
    @XmlElement(name = "success")
    private boolean success;

    public FirmwareUploadResult() {
    }

    public FirmwareUploadResult(Integer id, boolean success) {
        this.id = id;
        this.success = success;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
