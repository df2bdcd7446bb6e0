/*
 * Maps glam_sensor_signal_strength, which stores one reading and its alarm thresholds per node and
 * exposes them to generic code through IAnalogueValue and IThresholdable. The row is keyed by
 * glam_node_id, which also joins eagerly to GlamNodeBase as a read-only reference. The interface's
 * difference accessors read and write the alarm_threshold_trigger column. The reference threshold
 * is reachable only through this class's own accessors.
 */
package com.elranix.glam.dbo.iot.sensors;

import com.elranix.glam.dbo.iot.GlamNodeBase;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_sensor_signal_strength")
public class GlamSensorSignalStrengthBase implements Serializable, IThresholdable, IAnalogueValue
{
    @Id
    @Basic(optional = false)
    @Column(name = "glam_node_id")
    protected int nodeId;
    /**
     * Primitive and non-optional, so a new object holds 0.0 until a reading is set.
     */
    @Basic(optional = false)
    @Column(name = "sensor_value")
    protected float sensorValue;
    /**
     * The thresholds are nullable Float, so an unset limit stays null instead of reading as zero.
     */
    @Column(name = "alarm_threshold_high")
    private Float alarmThresholdHigh;
    @Column(name = "alarm_threshold_low")
    private Float alarmThresholdLow;
    @Column(name = "alarm_threshold_reference")
    private Float alarmThresholdReference;
    @Column(name = "alarm_threshold_trigger")
    private Float alarmThresholdTrigger;    
    /**
     * Read-only over glam_node_id, with nodeId supplying the written value. A missing node row
     * leaves this field null rather than failing the load.
     */
    @JoinColumn(name = "glam_node_id", referencedColumnName = "node_id", insertable = false, updatable = false)
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamNodeBase glamNodeBase;    

    public GlamSensorSignalStrengthBase()
    {
    }

    /**
     * Stores into the trigger column, which IThresholdable calls a difference, so
     * setAlarmThresholdDifference(2f) persists 2 as alarm_threshold_trigger.
     */
    @Override
    public void setAlarmThresholdDifference(Float trigger)
    {
        this.alarmThresholdTrigger = trigger;
    }

    @Override
    public Float getAlarmThresholdDifference()
    {
        return this.alarmThresholdTrigger;
    }

    @Override
    public Float getAlarmThresholdHigh()
    {
        return alarmThresholdHigh;
    }

    @Override
    public void setAlarmThresholdHigh(Float alarmThresholdHigh)
    {
        this.alarmThresholdHigh = alarmThresholdHigh;
    }

    @Override
    public Float getAlarmThresholdLow()
    {
        return alarmThresholdLow;
    }

    @Override
    public void setAlarmThresholdLow(Float alarmThresholdLow)
    {
        this.alarmThresholdLow = alarmThresholdLow;
    }

    @Override
    public float getSensorValue()
    {
        return sensorValue;
    }

    @Override
    public void setSensorValue(float sensorValue)
    {
        this.sensorValue = sensorValue;
    }

    /**
     * Not part of IThresholdable, so callers that see only the interface cannot read or set this
     * value.
     */
    public Float getAlarmThresholdReference()
    {
        return alarmThresholdReference;
    }

    public void setAlarmThresholdReference(Float alarmThresholdReference)
    {
        this.alarmThresholdReference = alarmThresholdReference;
    }   

    public int getNodeId()
    {
        return nodeId;
    }
    
    public void setNodeId(int nodeId)
    {
        this.nodeId = nodeId;
    }

    public GlamNodeBase getGlamNodeBase()
    {
        return glamNodeBase;
    }

    public void setGlamNodeBase(GlamNodeBase glamNodeBase)
    {
        this.glamNodeBase = glamNodeBase;
    }
}
