/*
 * Maps one row of glam_device_default, which holds a default name, version, report rate and trend
 * rate tied to a hardware row. The hardware link is held twice: the writable deviceHardwareId
 * column, and a lazily loaded read-only GlamDeviceHardware reference over the same gdh_id column.
 * Sensor defaults point back here through their own glamDeviceDefault field. Equality rests only
 * on the generated gddId.
 */
package com.elranix.glam.dbo.iot;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@SuppressWarnings("unused")
@Entity
@Table(name = "glam_device_default")
public class GlamDeviceDefault implements Serializable {
    private static final long serialVersionUID = 202207140001L;

    /**
     * The database assigns gddId on insert (identity column), so the id is 0 on an instance that
     * has not been saved yet.
     */
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "gdd_id")
    private int gddId;

    @Column(name = "gdd_name")
    private String defaultName;

    @Column(name = "gdd_version")
    private String defaultVersion;

    @Column(name = "gdd_report_rate")
    private Integer defaultReportRate;

    @Column(name = "gdd_trend_rate")
    private Integer defaultTrendRate;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * Filled by the database and only read back, never inserted or updated by this mapping, which
     * is why it has no setter.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    /**
     * This column actually stores the hardware link. Change it here, because the relation over the
     * same gdh_id column is never inserted or updated.
     */
    @Column(name = "gdh_id")
    private Integer deviceHardwareId;

    // Relation-ships
    @JoinColumn(name = "gdh_id", referencedColumnName = "gdh_id", insertable = false, updatable = false)
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamDeviceHardware glamDeviceHardware;

    /**
     * mappedBy makes the sensor default's glamDeviceDefault field the owning side, so adding to
     * this collection alone writes nothing. OnDelete CASCADE puts ON DELETE CASCADE on the foreign
     * key when Hibernate generates the schema.
     */
    @OneToMany(mappedBy = "glamDeviceDefault", fetch = FetchType.LAZY)
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    private Collection<GlamDeviceSensorDefault> sensorDefaultCollection;

    //----------------------------------

    public int getGddId() {
        return gddId;
    }

    public void setGddId(int gddId) {
        this.gddId = gddId;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public Integer getDeviceHardwareId() {
        return deviceHardwareId;
    }

    public void setDeviceHardwareId(Integer deviceHardwareId) {
        this.deviceHardwareId = deviceHardwareId;
    }

    public GlamDeviceHardware getGlamDeviceHardware() {
        return glamDeviceHardware;
    }

    /**
     * Only sets the in-memory reference. The stored gdh_id comes from deviceHardwareId, so set
     * both to keep them in step.
     */
    public void setGlamDeviceHardware(GlamDeviceHardware glamDeviceHardware) {
        this.glamDeviceHardware = glamDeviceHardware;
    }

    public String getDefaultVersion() {
        return defaultVersion;
    }

    public void setDefaultVersion(String defaultVersion) {
        this.defaultVersion = defaultVersion;
    }

    public Integer getDefaultReportRate() {
        return defaultReportRate;
    }

    public void setDefaultReportRate(Integer defaultReportRate) {
        this.defaultReportRate = defaultReportRate;
    }

    public Integer getDefaultTrendRate() {
        return defaultTrendRate;
    }

    public void setDefaultTrendRate(Integer defaultTrendRate) {
        this.defaultTrendRate = defaultTrendRate;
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

    public Collection<GlamDeviceSensorDefault> getSensorDefaultCollection() {
        return sensorDefaultCollection;
    }

    public void setSensorDefaultCollection(Collection<GlamDeviceSensorDefault> sensorDefaultCollection) {
        this.sensorDefaultCollection = sensorDefaultCollection;
    }

    //----------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlamDeviceDefault that = (GlamDeviceDefault) o;
        // Two unsaved instances both hold id 0, so they count as equal.
        return gddId == that.gddId;
    }

    @Override
    public int hashCode() {
        // The hash follows gddId, so it changes when the id is assigned on save. An unsaved
        // instance added to a hash set before saving stays filed under its old hash.
        return Objects.hash(gddId);
    }

}
