/*
 * Maps glam_sensor_accelerometer as a subtype of Node, with one row per node joined by primary
 * key. It holds three-axis readings beside a second set of per-axis flat values and an optional
 * trigger threshold. Loading one also reads the Node columns, and its id comes from the inherited
 * key. It implements neither IAnalogueValue nor IThresholdable, so generic threshold handling
 * cannot reach its trigger.
 */
package com.elranix.glam.dbo.iot.sensors;

import com.elranix.glam.dbo.iot.Node;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Joined inheritance means glam_node_id in this table holds the same value as node_id in the
 * parent Node row.
 */
@Entity
@Table(name = "glam_sensor_accelerometer")
@PrimaryKeyJoinColumn(name = "glam_node_id", referencedColumnName = "node_id")
public class SensorAccelerometer extends Node implements Serializable
{

    /**
     * All six axis fields are primitive, non-optional floats, so a newly built object holds 0.0 on
     * every axis until each is set.
     */
    @Basic(optional = false)
    @Column(name = "sensor_accelerometer_x_value")
    protected float sensorXValue;
    @Basic(optional = false)
    @Column(name = "sensor_accelerometer_y_value")
    protected float sensorYValue;
    @Basic(optional = false)
    @Column(name = "sensor_accelerometer_z_value")
    protected float sensorZValue;
    /**
     * The flat values sit in their own columns beside the live readings, and nothing in this class
     * relates one set to the other.
     */
    @Basic(optional = false)
    @Column(name = "sensor_accelerometer_x_flat_value")
    protected float sensorXFlatValue;
    @Basic(optional = false)
    @Column(name = "sensor_accelerometer_y_flat_value")
    protected float sensorYFlatValue;
    @Basic(optional = false)
    @Column(name = "sensor_accelerometer_z_flat_value")
    protected float sensorZFlatValue;   
    /**
     * Nullable, and mapped to sensor_accelerometer_trigger rather than to the
     * alarm_threshold_trigger column used by the threshold-based sensors.
     */
    @Column(name = "sensor_accelerometer_trigger")
    private Float alarmThresholdTrigger;        

    public float getSensorXValue()
    {
        return sensorXValue;
    }

    public void setSensorXValue(float sensorXValue)
    {
        this.sensorXValue = sensorXValue;
    }

    public float getSensorYValue()
    {
        return sensorYValue;
    }

    public void setSensorYValue(float sensorYValue)
    {
        this.sensorYValue = sensorYValue;
    }

    public float getSensorZValue()
    {
        return sensorZValue;
    }

    public void setSensorZValue(float sensorZValue)
    {
        this.sensorZValue = sensorZValue;
    }

    public float getSensorXFlatValue()
    {
        return sensorXFlatValue;
    }

    public void setSensorXFlatValue(float sensorXFlatValue)
    {
        this.sensorXFlatValue = sensorXFlatValue;
    }

    public float getSensorYFlatValue()
    {
        return sensorYFlatValue;
    }

    public void setSensorYFlatValue(float sensorYFlatValue)
    {
        this.sensorYFlatValue = sensorYFlatValue;
    }

    public float getSensorZFlatValue()
    {
        return sensorZFlatValue;
    }

    public void setSensorZFlatValue(float sensorZFlatValue)
    {
        this.sensorZFlatValue = sensorZFlatValue;
    }

    public Float getAlarmThresholdTrigger()
    {
        return alarmThresholdTrigger;
    }

    public void setAlarmThresholdTrigger(Float alarmThresholdTrigger)
    {
        this.alarmThresholdTrigger = alarmThresholdTrigger;
    }    
}
