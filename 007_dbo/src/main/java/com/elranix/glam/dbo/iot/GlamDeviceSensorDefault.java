/*
 * Maps one row of glam_device_sensor_default. A row holds default low, high and difference values,
 * a threshold type and two foreign keys, gdd_id and gstm_id. Each foreign key is mapped twice:
 * once as a writable Integer field, and once as a lazy, read-only association that only loads the
 * related row. To change a link, set gddId or gstmId; setting the association object alone leaves
 * the stored column unchanged. Equality and hashing use only the generated id.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_device_sensor_default")
public class GlamDeviceSensorDefault implements Serializable {

    private static final long serialVersionUID = 202207140001L;

    /**
     * The database identity column generates this value. Until the row is inserted, the field
     * holds the int default 0.
     */
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "gdsd_id")
    private int gdsdId;

    /**
     * The limits are boxed Floats, so a missing limit stays null and is stored as SQL NULL rather
     * than 0.
     */
    @Column(name = "gdsd_low")
    private Float defaultLow;

    @Column(name = "gdsd_high")
    private Float defaultHigh;

    @Column(name = "gdsd_difference")
    private Float defaultDifference;

    /**
     * This is the column that is actually written for the gdd_id link; glamDeviceDefault only
     * reads it.
     */
    @Column(name = "gdd_id")
    private Integer gddId;

    @Column(name = "gstm_id")
    private Integer gstmId;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * JPA never writes this column, so its value comes only from the database. The in-memory field
     * is not filled in by persist or update, only by loading the row.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    /**
     * The value is stored as the enum constant's name. Renaming a constant in
     * IOT_Enums.eThresholdType stops existing rows from mapping to it.
     */
    @Column(name = "gdsd_type")
    @Enumerated(EnumType.STRING)
    private IOT_Enums.eThresholdType thresholdType;

    /**
     * If gdd_id points at no existing GlamDeviceDefault row, NotFound IGNORE makes this field null
     * instead of raising an error.
     */
    @JoinColumn(name = "gdd_id", referencedColumnName = "gdd_id", insertable = false, updatable = false)
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamDeviceDefault glamDeviceDefault;

    /**
     * This is a read-only view of gstm_id, shared with the gstmId field.
     */
    @JoinColumn(name = "gstm_id", referencedColumnName = "gstm_id", insertable = false, updatable = false)
    @OneToOne(optional = true, fetch = FetchType.LAZY)
    private GlamSensorThresholdMap sensorThresholdMap;

    public GlamDeviceSensorDefault() {
    }

    public int getGdsdId() {
        return gdsdId;
    }

    public void setGdsdId(int gdsdId) {
        this.gdsdId = gdsdId;
    }

    public Float getDefaultLow() {
        return defaultLow;
    }

    public void setDefaultLow(Float defaultLow) {
        this.defaultLow = defaultLow;
    }

    public Float getDefaultHigh() {
        return defaultHigh;
    }

    public void setDefaultHigh(Float defaultHigh) {
        this.defaultHigh = defaultHigh;
    }

    public Float getDefaultDifference() {
        return defaultDifference;
    }

    public void setDefaultDifference(Float defaultDifference) {
        this.defaultDifference = defaultDifference;
    }

    public Integer getGddId() {
        return gddId;
    }

    public void setGddId(Integer gddId) {
        this.gddId = gddId;
    }

    public Integer getGstmId() {
        return gstmId;
    }

    public void setGstmId(Integer gstmId) {
        this.gstmId = gstmId;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public GlamDeviceDefault getGlamDeviceDefault() {
        return glamDeviceDefault;
    }

    public void setGlamDeviceDefault(GlamDeviceDefault glamDeviceDefault) {
        this.glamDeviceDefault = glamDeviceDefault;
    }

    public GlamSensorThresholdMap getSensorThresholdMap() {
        return sensorThresholdMap;
    }

    public void setSensorThresholdMap(GlamSensorThresholdMap sensorThresholdMap) {
        this.sensorThresholdMap = sensorThresholdMap;
    }

    public IOT_Enums.eThresholdType getThresholdType() {
        return thresholdType;
    }

    public void setThresholdType(IOT_Enums.eThresholdType thresholdType) {
        this.thresholdType = thresholdType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamDeviceSensorDefault that = (GlamDeviceSensorDefault) o;
        // Two instances are equal only when their gdsdId values match; no other field is compared.
        return gdsdId == that.gdsdId;
    }

    @Override
    public int hashCode() {
        // The hash is built from the same single field that equals compares, so the two stay
        // consistent.
        return Objects.hash(gdsdId);
    }
}
