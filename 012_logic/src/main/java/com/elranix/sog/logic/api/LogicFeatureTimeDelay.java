/*
 * Holds the time-delay settings of a lock feature for JAXB field binding, and its constructor tags
 * each instance with the TIME_DELAY feature type. Delay, grace and duress values are plain numbers
 * here. The class neither checks their ranges nor links duressSeconds to duressEnabled.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Time delay feature: opening waits delaySeconds, then stays possible for graceSeconds; a
 * duress opening may use its own delay.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LogicFeatureTimeDelay extends LogicFeature {

    @XmlElement(name = "delaySeconds")
    private Integer delaySeconds;
    @XmlElement(name = "graceSeconds")
    private Integer graceSeconds;
    /**
     * duressEnabled is a Boolean, not a boolean: null means the element was absent, so unboxing it
     * in a condition without a null check throws NullPointerException.
     */
    @XmlElement(name = "duressEnabled")
    private Boolean duressEnabled;
    @XmlElement(name = "duressSeconds")
    private Integer duressSeconds;

    public Integer getDelaySeconds() {
        return delaySeconds;
    }

    public void setDelaySeconds(Integer delaySeconds) {
        this.delaySeconds = delaySeconds;
    }

    public Integer getGraceSeconds() {
        return graceSeconds;
    }

    public void setGraceSeconds(Integer graceSeconds) {
        this.graceSeconds = graceSeconds;
    }

    public Boolean getDuressEnabled() {
        return duressEnabled;
    }

    public void setDuressEnabled(Boolean duressEnabled) {
        this.duressEnabled = duressEnabled;
    }

    public Integer getDuressSeconds() {
        return duressSeconds;
    }

    public void setDuressSeconds(Integer duressSeconds) {
        this.duressSeconds = duressSeconds;
    }

    public LogicFeatureTimeDelay() {
        setType(eLogicFeatureType.TIME_DELAY);
    }
}
