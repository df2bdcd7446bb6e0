/*
 * Accelerometer sensor settings that JAXB binds by field, adding one nullable difference value to
 * what BaseSensor carries.
 */
package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccelerometerSensor")
public class AccelerometerSensor extends BaseSensor {
    /**
     * A Float, so an absent element stays null rather than 0.
     */
    @XmlElement(name = "difference")
    private Float difference;

    public Float getDifference() {
        return difference;
    }
    public void setDifference(Float difference) {
        this.difference = difference;
    }
}
