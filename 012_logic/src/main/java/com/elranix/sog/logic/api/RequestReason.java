/*
 * Binds a reason's numeric id and its text to id and text XML elements through its fields, with no
 * logic beyond getters and setters.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reason given for a site transaction request: its id and text.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RequestReason {

    /**
     * id is an Integer, so an unset reason carries null rather than 0.
     */
    @XmlElement(name = "id")
    private Integer id;
    @XmlElement(name = "text")
    private String text;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
