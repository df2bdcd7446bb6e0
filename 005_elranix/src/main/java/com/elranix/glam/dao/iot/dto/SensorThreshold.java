package com.elranix.glam.dao.iot.dto;

import com.elranix.glam.api.iot.IOT_Enums;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Default alarm limits of a sensor, identified by its threshold label.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorThreshold")
public class SensorThreshold {
    /**
     * id is a primitive int and reads as 0 when absent, while the limits below are Floats that
     * stay null.
     */
    @XmlElement(name = "id")
    private int id;
    @XmlElement(name = "label")
    private String label;
    @XmlElement(name = "display")
    private String display;
    @XmlElement(name = "type")
    private IOT_Enums.eThresholdType type;
    /**
     * low, high and difference are each nullable; unbox them only after a null check.
     */
    @XmlElement(name = "low")
    private Float low;
    @XmlElement(name = "high")
    private Float high;
    @XmlElement(name = "difference")
    private Float difference;

    public SensorThreshold() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public IOT_Enums.eThresholdType getType() {
        return type;
    }

    public void setType(IOT_Enums.eThresholdType type) {
        this.type = type;
    }

    public Float getLow() {
        return low;
    }

    public void setLow(Float low) {
        this.low = low;
    }

    public Float getHigh() {
        return high;
    }

    public void setHigh(Float high) {
        this.high = high;
    }

    public Float getDifference() {
        return difference;
    }

    public void setDifference(Float difference) {
        this.difference = difference;
    }

}
