package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Common part of the sensors a device registers: the sensor number on the device, its unit and
 * an optional label.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseSensor")
public class BaseSensor {
    /**
     * A primitive int: a missing id element leaves 0, which cannot be told apart from a sensor
     * numbered 0.
     */
    @XmlElement(name = "id")
    private int id;
    /**
     * unit and label stay null when absent.
     */
    @XmlElement(name = "unit")
    private String unit;
    @XmlElement(name = "label")
    private String label;

    public BaseSensor() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
