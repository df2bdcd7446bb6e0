/*
 * Persists the GPS location of a node as a JPA entity. Its row in glam_sensor_gps is joined to the
 * node row through glam_node_id, which refers to node_id.
 */
package com.elranix.glam.dbo.iot.sensors;

import com.elranix.glam.dbo.iot.Node;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "glam_sensor_gps")
@PrimaryKeyJoinColumn(name="glam_node_id", referencedColumnName="node_id")
public class SensorGPS extends Node implements Serializable
{
    /**
     * Hibernate Spatial's GeometryUserType maps the JTS Point to and from the geometry value
     * stored in this column.
     */
    @Column(name = "sensor_gps_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point sensorGPSLocation;

    public Point getSensorGPSLocation()
    {
        return sensorGPSLocation;
    }

    public void setSensorGPSLocation(Point sensorGPSLocation)
    {
        this.sensorGPSLocation = sensorGPSLocation;
    }
}
