/*
 * Input form of an activity report, holding only the code and meta text, without the id, time and
 * rendered message that ActivityLogDevice carries; field access binds both strings to XML elements
 * of the same names.
 */
package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An activity reported by a device: its code and the meta data that go with it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivityLogDeviceCreate")
public class ActivityLogDeviceCreate {
    @XmlElement(name = "code")
    private String code;
    /**
     * Meta is kept as plain text and not parsed here, so its format is set by whoever writes and
     * reads it.
     */
    @XmlElement(name = "meta")
    private String meta;

    public ActivityLogDeviceCreate() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

}
