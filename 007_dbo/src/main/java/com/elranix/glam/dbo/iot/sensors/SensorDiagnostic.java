/*
 * Maps glam_sensor_diagnostic as a Node subtype joined by primary key, with one optional fault
 * flag. GlamSensorDiagnosticLink joins its diagnostic_node_id to this table's glam_node_id to tie
 * a diagnostic to other nodes.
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
@Table(name = "glam_sensor_diagnostic")
@PrimaryKeyJoinColumn(name = "glam_node_id", referencedColumnName = "node_id")
public class SensorDiagnostic extends Node implements Serializable
{    
    /**
     * Nullable Boolean, so a fault state can be unknown as well as true or false.
     */
    @Basic(optional = true)
    @Column(name = "fault_detected")
    protected Boolean faultDetected;

    public Boolean getFaultDetected()
    {
        return faultDetected;
    }

    public void setFaultDetected(Boolean faultDetected)
    {
        this.faultDetected = faultDetected;
    }    
}
