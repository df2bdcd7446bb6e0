/*
 * An XML-bound digital input sensor that adds a clearedState flag to BaseSensor.
 */
package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DigitalInputSensor")
public class DigitalInputSensor extends BaseSensor {
    /**
     * A Boolean wrapper, so a missing element leaves null and callers must check it before
     * unboxing.
     */
    @XmlElement(name = "clearedState")
    private Boolean clearedState;

    public Boolean getClearedState() {
        return clearedState;
    }
    public void setClearedState(Boolean clearedState) {
        this.clearedState = clearedState;
    }
}
