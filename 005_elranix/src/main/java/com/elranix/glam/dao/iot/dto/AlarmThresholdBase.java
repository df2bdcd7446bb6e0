/*
 * Base for sensors with alarm limits: it adds nullable highAlarm, lowAlarm and difference values
 * to BaseSensor, and JAXB reads and writes them straight from the fields. Its subclasses in this
 * package add no fields of their own.
 */
package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HumiditySensor")
public class AlarmThresholdBase extends BaseSensor {
    /**
     * Boxed Float values, so an omitted element stays null and can be told apart from a limit of
     * 0.
     */
    @XmlElement(name="highAlarm")
    private Float highAlarm;
    @XmlElement(name="lowAlarm")
    private Float lowAlarm;
    @XmlElement(name="difference")
    private Float difference;

    public Float getHighAlarm() {
        return highAlarm;
    }
    public void setHighAlarm(Float highAlarm) {
        this.highAlarm = highAlarm;
    }
    public Float getLowAlarm() {
        return lowAlarm;
    }
    public void setLowAlarm(Float lowAlarm) {
        this.lowAlarm = lowAlarm;
    }
    public Float getDifference() {
        return difference;
    }
    public void setDifference(Float difference) {
        this.difference = difference;
    }
}
