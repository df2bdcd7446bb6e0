/*
 * Maps glam_sensor_ambient_light as a deprecated standalone entity holding a single light reading,
 * exposed through IAnalogueValue and with no alarm thresholds.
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
@Table(name = "glam_sensor_ambient_light")
public class SensorAmbientLight implements IAnalogueValue, Serializable
{

    /**
     * The database assigns this key on insert through an identity column, and no accessor exposes
     * it.
     */
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "glam_node_id")
    protected int nodeId;
    /**
     * Non-optional primitive that defaults to 0.0 on a new object.
     */
    @Basic(optional = false)
    @Column(name = "sensor_ambient_light_value")
    protected float sensorValue;

    public SensorAmbientLight()
    {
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
