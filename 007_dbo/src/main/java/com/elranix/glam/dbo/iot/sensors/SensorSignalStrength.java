/*
 * Persists a signal strength reading for a node, together with its alarm thresholds, as a JPA
 * entity. Its row in glam_sensor_signal_strength shares its key with the node row through
 * glam_node_id. The IThresholdable and IAnalogueValue methods are plain field accessors, with no
 * validation or ordering between the thresholds.
 */
package com.elranix.glam.dbo.iot.sensors;

import com.elranix.glam.dbo.iot.Node;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@Entity
@Table(name = "glam_sensor_signal_strength")
@PrimaryKeyJoinColumn(name="glam_node_id", referencedColumnName="node_id")
public class SensorSignalStrength extends Node implements Serializable, IThresholdable, IAnalogueValue
{
    /**
     * This column is non-optional and the field is primitive, so it always has a value, 0.0 until
     * it is set. The threshold columns below are Float and may hold null.
     */
    @Basic(optional = false)
    @Column(name = "sensor_value")
    protected float sensorValue;

    @Column(name = "alarm_threshold_high")
    private Float alarmThresholdHigh;

    @Column(name = "alarm_threshold_low")
    private Float alarmThresholdLow;

    @Column(name = "alarm_threshold_reference")
    private Float alarmThresholdReference;

    @Column(name = "alarm_threshold_trigger")
    private Float alarmThresholdTrigger;

    /**
     * The interface's threshold difference is stored in the alarm_threshold_trigger column, and
     * the getter below reads the same field.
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
        return this.alarmThresholdHigh;
    }

    @Override
    public void setAlarmThresholdHigh(Float alarmThresholdHigh)
    {
        this.alarmThresholdHigh = alarmThresholdHigh;
    }

    @Override
    public Float getAlarmThresholdLow()
    {
        return this.alarmThresholdLow;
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

    public Float getAlarmThresholdReference()
    {
        return alarmThresholdReference;
    }

    /**
     * Plain accessor for the reference threshold. Nothing here compares it with the high, low or
     * trigger values.
     */
    public void setAlarmThresholdReference(Float alarmThresholdReference)
    {
        this.alarmThresholdReference = alarmThresholdReference;
    }
}
