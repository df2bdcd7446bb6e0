/*
 * Stores one timestamped three-axis accelerometer sample for a node as a row of
 * glam_node_accelerometer_trend, with a generated id. The node is held as a plain integer column,
 * not as a mapped relationship. Loading a sample therefore never loads the node, and nothing here
 * checks that the node id exists.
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
@Table(name = "glam_node_accelerometer_trend")
public class GlamNodeAccelerometerTrend implements Serializable
{

    /**
     * A fixed serialization version keeps serialized instances compatible. Changing it makes
     * previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = 20200907L;

    @Basic(optional = false)
    @Column(name = "accelerometer_x_value")
    private float sensorXValue;

    @Basic(optional = false)
    @Column(name = "accelerometer_y_value")
    private float sensorYValue;

    @Basic(optional = false)
    @Column(name = "accelerometer_z_value")
    private float sensorZValue;

    /**
     * This column is required. The getter returns and the setter keeps the caller's Date object
     * itself, so later changes to that object alter this entity.
     */
    @Basic(optional = false)
    @Column(name = "accelerometer_value_timestamp")
    private Date accelerometerValueTimestamp;

    @Basic(optional = false)
    @Column(name = "glam_node_id")
    private int glamNodeId;

    /**
     * The id is boxed, so it is null before the persistence provider assigns the generated value.
     * The int id in GlamNodeSensorTrend starts at 0 instead.
     */
    @Id
    @GeneratedValue
    @Column(name = "glam_node_accelerometer_trend_id")
    private Integer glamNodeSensorTrendId;

    public static long getSerialVersionUID()
    {
        return serialVersionUID;
    }

    public float getSensorXValue()
    {
        return sensorXValue;
    }

    public void setSensorXValue(float sensorValue)
    {
        this.sensorXValue = sensorValue;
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

    public Date getAccelerometerValueTimestamp()
    {
        return accelerometerValueTimestamp;
    }

    public void setAccelerometerValueTimestamp(Date accelerometerValueTimestamp)
    {
        this.accelerometerValueTimestamp = accelerometerValueTimestamp;
    }

    public int getGlamNodeId()
    {
        return glamNodeId;
    }

    public void setGlamNodeId(int glamNodeId)
    {
        this.glamNodeId = glamNodeId;
    }

    public Integer getGlamNodeSensorTrendId()
    {
        return glamNodeSensorTrendId;
    }

    public void setGlamNodeSensorTrendId(Integer glamNodeSensorTrendId)
    {
        this.glamNodeSensorTrendId = glamNodeSensorTrendId;
    }
}
