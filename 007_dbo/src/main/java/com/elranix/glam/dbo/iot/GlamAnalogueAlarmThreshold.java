/*
 * Maps one stored threshold row for an analogue node. Its four Float fields hold either a low and
 * high pair or a reference and band pair. The entity neither checks which pair is filled nor
 * compares any reading with them, so all evaluation happens in callers. The id comes from the
 * identity column, and last_changed_on is only read back from the database.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A user-defined alarm threshold of an analogue node, one per node and severity: either a
 * low/high window (asymmetrical) or a reference value with a band.
 */
@Entity
@Table(name = "glam_analogue_alarm_threshold")
public class GlamAnalogueAlarmThreshold implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * An Integer, so it is null until the identity column assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "alarm_threshold_id")
    private Integer alarmThresholdId;
    /**
     * A plain node id with no association, so loading a threshold does not load or check the node.
     */
    @Column(name = "node_id")
    private Integer nodeId;
    /**
     * Stored by enum constant name, so renaming a constant stops existing rows from mapping to it.
     */
    @Column(name = "alarm_mechanism")
    @Enumerated(EnumType.STRING)
    private IOT_Enums.eAnalogueAlarmMechanism alarmMechanism;
    /**
     * Has the same Short type as GlamAlarmSeverity.severityId, but no association is mapped, so no
     * severity row is loaded with the threshold.
     */
    @Column(name = "severity_id")
    private Short severityId;
    /**
     * Float wrappers allow null, so the bounds that a row does not use can stay empty instead of
     * reading as 0.
     */
    @Column(name = "threshold_low")
    private Float thresholdLow;
    @Column(name = "threshold_high")
    private Float thresholdHigh;
    @Column(name = "threshold_reference")
    private Float thresholdReference;
    @Column(name = "threshold_band")
    private Float thresholdBand;
    /**
     * Written from this field, while the column below is filled only by the database.
     */
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * insertable and updatable are false, so a value set here is never saved and is replaced on
     * the next load.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public GlamAnalogueAlarmThreshold() {
    }

    public Integer getAlarmThresholdId() {
        return alarmThresholdId;
    }

    public void setAlarmThresholdId(Integer alarmThresholdId) {
        this.alarmThresholdId = alarmThresholdId;
    }

    public Integer getNodeId() {
        return nodeId;
    }

    public void setNodeId(Integer nodeId) {
        this.nodeId = nodeId;
    }

    public IOT_Enums.eAnalogueAlarmMechanism getAlarmMechanism() {
        return alarmMechanism;
    }

    public void setAlarmMechanism(IOT_Enums.eAnalogueAlarmMechanism alarmMechanism) {
        this.alarmMechanism = alarmMechanism;
    }

    public Short getSeverityId() {
        return severityId;
    }

    public void setSeverityId(Short severityId) {
        this.severityId = severityId;
    }

    public Float getThresholdLow() {
        return thresholdLow;
    }

    public void setThresholdLow(Float thresholdLow) {
        this.thresholdLow = thresholdLow;
    }

    public Float getThresholdHigh() {
        return thresholdHigh;
    }

    public void setThresholdHigh(Float thresholdHigh) {
        this.thresholdHigh = thresholdHigh;
    }

    public Float getThresholdReference() {
        return thresholdReference;
    }

    public void setThresholdReference(Float thresholdReference) {
        this.thresholdReference = thresholdReference;
    }

    public Float getThresholdBand() {
        return thresholdBand;
    }

    public void setThresholdBand(Float thresholdBand) {
        this.thresholdBand = thresholdBand;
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

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

}
