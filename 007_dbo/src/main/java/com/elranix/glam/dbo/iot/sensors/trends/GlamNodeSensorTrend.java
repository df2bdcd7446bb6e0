/*
 * Stores one timestamped scalar sensor value for a node as a row of glam_node_sensor_trend, with a
 * generated id. The node is referenced only by its integer id column, so no node entity is loaded
 * or checked.
 */
package com.elranix.glam.dbo.iot.sensors.trends;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "glam_node_sensor_trend")
public class GlamNodeSensorTrend implements Serializable
{

    /**
     * Explicit serialization version. Changing it breaks deserialization of instances that were
     * serialized before the change.
     */
    private static final long serialVersionUID = 20200825L;

    @Basic(optional = false)
    @Column(name = "sensor_value")
    private float sensorValue;

    @Basic(optional = false)
    @Column(name = "sensor_value_timestamp")
    private Date sensorValueTimestamp;

    @Basic(optional = false)
    @Column(name = "glam_node_id")
    private int glamNodeId;

    /**
     * The id is primitive, so it reads 0 rather than null until the provider assigns the generated
     * key on persist.
     */
    @Id
    @GeneratedValue
    @Column(name = "glam_node_sensor_trend_id")
    private int glamNodeSensorTrendId;

    public static long getSerialVersionUID()
    {
        return serialVersionUID;
    }

    public float getSensorValue()
    {
        return sensorValue;
    }

    public void setSensorValue(float sensorValue)
    {
        this.sensorValue = sensorValue;
    }

    public Date getSensorValueTimestamp()
    {
        return sensorValueTimestamp;
    }

    /**
     * Keeps the caller's Date object, not a copy, so changing that object afterwards changes the
     * stored timestamp.
     */
    public void setSensorValueTimestamp(Date sensorValueTimestamp)
    {
        this.sensorValueTimestamp = sensorValueTimestamp;
    }

    public int getGlamNodeId()
    {
        return glamNodeId;
    }

    public void setGlamNodeId(int glamNodeId)
    {
        this.glamNodeId = glamNodeId;
    }

    public int getGlamNodeSensorTrendId()
    {
        return glamNodeSensorTrendId;
    }

    public void setGlamNodeSensorTrendId(int glamNodeSensorTrendId)
    {
        this.glamNodeSensorTrendId = glamNodeSensorTrendId;
    }

}
