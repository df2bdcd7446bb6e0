/*
 * Maps glam_sensor_current as a deprecated standalone entity holding one current reading and
 * nullable high, low and trigger limits, usable wherever IAnalogueValue or IThresholdable is
 * expected. Its key is generated by the database, and it holds no reference to a node.
 */
package com.elranix.glam.dbo.iot.sensors;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Deprecated
@Entity
@Table(name = "glam_sensor_current")
public class SensorCurrent implements Serializable, IThresholdable, IAnalogueValue
{
    /**
     * With identity generation the database fills in this value on insert, and the class has no
     * getter or setter for it.
     */
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "glam_node_id")
    protected int nodeId;
    @Basic(optional = false)
    @Column(name = "sensor_current_value")
    protected float sensorValue;    
    /**
     * The limits are Float so a missing limit stays null, and callers must check for null before
     * unboxing.
     */
    @Column(name = "alarm_threshold_high")
    private Float alarmThresholdHigh;
    @Column(name="alarm_threshold_low")
    private Float alarmThresholdLow;
    @Column(name="alarm_threshold_trigger")
    private Float alarmThresholdTrigger;

    public SensorCurrent()
    {
    }

    /**
     * Writes alarm_threshold_trigger, which the interface names a difference.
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

}
