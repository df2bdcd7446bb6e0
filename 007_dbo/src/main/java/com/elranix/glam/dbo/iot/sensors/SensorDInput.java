/*
 * Maps glam_sensor_dinput as a Node subtype joined by primary key, holding a digital input's bit
 * state and a cleared state.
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
@Table(name = "glam_sensor_dinput")
@PrimaryKeyJoinColumn(name = "glam_node_id", referencedColumnName = "node_id")
public class SensorDInput extends Node implements Serializable
{
    /**
     * Both flags are optional Boolean, so each can be true, false or null, and null must be
     * handled before unboxing.
     */
    @Basic(optional = true)
    @Column(name = "sensor_dinput_bit_state")
    protected Boolean sensorBitState;
    /**
     * Stored separately from the bit state, and this class does not compare the two.
     */
    @Basic(optional = true)
    @Column(name = "dinput_cleared_state")
    protected Boolean clearedState;

    public Boolean getSensorBitState()
    {
        return sensorBitState;
    }

    public void setSensorBitState(Boolean sensorBitState)
    {
        this.sensorBitState = sensorBitState;
    }

    public Boolean getClearedState()
    {
        return clearedState;
    }

    public void setClearedState(Boolean clearedState)
    {
        this.clearedState = clearedState;
    }
}
