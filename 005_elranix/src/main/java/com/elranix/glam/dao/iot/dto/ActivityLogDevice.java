/*
 * Carries one reported device activity to clients; with field access the XML elements come
 * straight from the fields, and the accessors are plain copies with no checks.
 */
package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An activity a device reported, with its rendered message and the time in epoch seconds.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivityLogDevice")
public class ActivityLogDevice {
    /**
     * Boxed so a missing id stays null, unlike time, which is a primitive int and falls back to 0
     * when its element is absent.
     */
    @XmlElement(name = "id")
    private Integer id;
    @XmlElement(name = "time")
    private int time;
    @XmlElement(name = "message")
    private String message;

    public ActivityLogDevice() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
