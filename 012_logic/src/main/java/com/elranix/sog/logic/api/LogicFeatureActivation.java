/*
 * Carries the activation settings of a lock feature as a JAXB bean whose fields are read and
 * written directly. The no-arg constructor sets the inherited feature type to ACTIVATION, so each
 * instance starts tagged as this kind, whether it is built in code or by JAXB during
 * unmarshalling.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Activation feature: a lock must be activated before use and may deactivate on its own after
 * deactivateSeconds or at deactivateTime.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LogicFeatureActivation extends LogicFeature {

    /**
     * All three settings are boxed, so each may be null. JAXB leaves a null field out of the
     * written XML, and a field stays null when its element is missing on input.
     */
    @XmlElement(name = "autoDeactivate")
    private Boolean autoDeactivate;
    @XmlElement(name = "deactivateSeconds")
    private Integer deactivateSeconds;
    @XmlElement(name = "deactivateTime")
    private String deactivateTime;

    public Boolean getAutoDeactivate() {
        return autoDeactivate;
    }

    public void setAutoDeactivate(Boolean autoDeactivate) {
        this.autoDeactivate = autoDeactivate;
    }

    public Integer getDeactivateSeconds() {
        return deactivateSeconds;
    }

    public void setDeactivateSeconds(Integer deactivateSeconds) {
        this.deactivateSeconds = deactivateSeconds;
    }

    public String getDeactivateTime() {
        return deactivateTime;
    }

    public void setDeactivateTime(String deactivateTime) {
        this.deactivateTime = deactivateTime;
    }

    public LogicFeatureActivation() {
        setType(eLogicFeatureType.ACTIVATION);
    }
}
