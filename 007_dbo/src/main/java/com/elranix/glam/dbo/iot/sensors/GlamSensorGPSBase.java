/*
 * Maps glam_sensor_gps, which stores one GPS location per node keyed by glam_node_id, with the
 * owning GlamNodeBase loaded eagerly over the same column. The id is written through nodeId. The
 * node reference is read-only and is null if no node row matches.
 */
package com.elranix.glam.dbo.iot.sensors;

import com.elranix.glam.dbo.iot.GlamNodeBase;
import com.vividsolutions.jts.geom.Point;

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
import org.hibernate.annotations.Type;

@Entity
@Table(name = "glam_sensor_gps")
public class GlamSensorGPSBase implements Serializable
{
    @Id
    @Basic(optional = false)
    @Column(name = "glam_node_id")
    protected int nodeId;
    /**
     * Converted to and from a JTS Point by the hibernate-spatial GeometryUserType rather than by a
     * standard JPA column mapping.
     */
    @Column(name = "sensor_gps_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point sensorGPSLocation;

    /**
     * Shares glam_node_id with nodeId. Because insertable and updatable are false, only nodeId is
     * written, and NotFound IGNORE gives null instead of an error when the referenced node is
     * missing.
     */
    @JoinColumn(name = "glam_node_id", referencedColumnName = "node_id", insertable = false, updatable = false)
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamNodeBase glamNodeBase;

    public int getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(int nodeId)
    {
        this.nodeId = nodeId;
    }

    public Point getSensorGPSLocation()
    {
        return sensorGPSLocation;
    }

    public void setSensorGPSLocation(Point sensorGPSLocation)
    {
        this.sensorGPSLocation = sensorGPSLocation;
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
