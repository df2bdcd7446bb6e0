/*
 * Maps glam_sensor_analogue as a Node subtype joined by primary key. It carries one analogue
 * reading, nullable high and low limits, a reference value, a band and a trigger value. Generic
 * code reaches it through IAnalogueValue and IThresholdable, whose difference accessors use the
 * trigger column. The alarm mechanism falls back to DEVICE in the field initializer, the getter
 * and the setter.
 */
package com.elranix.glam.dbo.iot.sensors;

import static com.elranix.glam.api.iot.IOT_Enums.eAnalogueAlarmMechanism.DEVICE;

import com.elranix.glam.api.iot.IOT_Enums.eAnalogueAlarmMechanism;
import com.elranix.glam.dbo.iot.Node;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@Entity
@Table(name = "glam_sensor_analogue")
@PrimaryKeyJoinColumn(name = "glam_node_id", referencedColumnName = "node_id")
public class SensorAnalogue extends Node implements Serializable, IThresholdable, IAnalogueValue
{

    @Basic(optional = false)
    @Column(name = "sensor_analogue_value")
    protected float sensorValue;
    @Column(name = "alarm_threshold_high")
    private Float alarmThresholdHigh;
    @Column(name = "alarm_threshold_low")
    private Float alarmThresholdLow;
    /**
     * Stored by constant name, so renaming an enum constant leaves existing rows with a value that
     * no longer matches.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "alarm_mechanism")
    private eAnalogueAlarmMechanism alarmMechanism = DEVICE;
    /**
     * The reference and band columns are outside IThresholdable and are reached only through
     * getThresholdReference and getThresholdBand.
     */
    @Column(name = "alarm_threshold_reference")
    private Float thresholdReference;
    @Column(name = "alarm_threshold_band")
    private Float thresholdBand;
    @Column(name = "alarm_threshold_trigger")
    private Float alarmThresholdTrigger;

    /**
     * Writes the value into alarm_threshold_trigger, the column that IThresholdable presents as
     * the difference.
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
     * Covers a field that holds null despite the initializer, so callers never receive null.
     */
    public eAnalogueAlarmMechanism getAlarmMechanism()
    {
        if(alarmMechanism == null)
        {
            return DEVICE;
        }
        
        return alarmMechanism;
    }

    /**
     * Passing null resets the mechanism to DEVICE rather than clearing it, so
     * setAlarmMechanism(null) followed by getAlarmMechanism() returns DEVICE.
     */
    public void setAlarmMechanism(eAnalogueAlarmMechanism alarmMechanism)
    {
        if(alarmMechanism == null)
        {
            this.alarmMechanism = DEVICE;
        }
        else
        {
            this.alarmMechanism = alarmMechanism;
        }
    }

    public Float getThresholdReference()
    {
        return thresholdReference;
    }

    public void setThresholdReference(Float thresholdReference)
    {
        this.thresholdReference = thresholdReference;
    }

    public Float getThresholdBand()
    {
        return thresholdBand;
    }

    public void setThresholdBand(Float thresholdBand)
    {
        this.thresholdBand = thresholdBand;
    }    
}
