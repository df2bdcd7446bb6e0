/*
 * Groups the default settings for one hardware family and PCB, embedded in DeviceProfile as its
 * defaults; field access binds each field to a same-named element, and the thresholds list becomes
 * repeated thresholds elements holding SensorThreshold entries. The accessors copy values and
 * references only: getThresholds hands out the stored list itself, so changes made to it show
 * through this object.
 */
package com.elranix.glam.dao.iot.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The default settings of a device hardware (family and PCB): report and trend rate and the
 * sensor thresholds.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceDefault")
public class DeviceDefault {
    @XmlElement(name = "id")
    private Integer id;
    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "family")
    private String family;
    @XmlElement(name = "pcb")
    private String pcb;
    /**
     * Both rates are boxed Integer, so a default that leaves a rate unset keeps null rather than
     * 0; no unit or range is enforced here.
     */
    @XmlElement(name = "reportRate")
    private Integer reportRate;
    @XmlElement(name = "trendRate")
    private Integer trendRate;
    /**
     * May be null when no thresholds are given; setThresholds stores the caller's list as it is,
     * without copying it.
     */
    @XmlElement(name = "thresholds")
    private List<SensorThreshold> thresholds;

    public DeviceDefault() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getPcb() {
        return pcb;
    }

    public void setPcb(String pcb) {
        this.pcb = pcb;
    }

    public Integer getReportRate() {
        return reportRate;
    }

    public void setReportRate(Integer reportRate) {
        this.reportRate = reportRate;
    }

    public Integer getTrendRate() {
        return trendRate;
    }

    public void setTrendRate(Integer trendRate) {
        this.trendRate = trendRate;
    }

    public List<SensorThreshold> getThresholds() {
        return thresholds;
    }

    public void setThresholds(List<SensorThreshold> thresholds) {
        this.thresholds = thresholds;
    }

}
