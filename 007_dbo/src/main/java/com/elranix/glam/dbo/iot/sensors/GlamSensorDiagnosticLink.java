/*
 * Maps one row of glam_sensor_diagnostic_link, which ties a node to a SensorDiagnostic through a
 * two-column composite key held in GlamSensorDiagnosticLinkPK. Hibernate writes the row from the
 * key object. Both relationship fields are read-only mappings over the same columns, so a link is
 * created or moved by setting the key's ids, and glamNode and glamDiagnosticSensor are only filled
 * when the row is loaded.
 */
package com.elranix.glam.dbo.iot.sensors;

import com.elranix.glam.dbo.iot.Node;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "glam_sensor_diagnostic_link")
public class GlamSensorDiagnosticLink implements Serializable
{
    private static final long serialVersionUID = 20121203L;
    @EmbeddedId
    protected GlamSensorDiagnosticLinkPK glamSensorDiagnosticLinkPK;
    /**
     * insertable and updatable are false because node_id is already written through the embedded
     * key, so setGlamNode alone never changes the stored node.
     */
    @JoinColumn(name = "node_id", referencedColumnName = "node_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Node glamNode;
    /**
     * Joins diagnostic_node_id to the glam_node_id column of SensorDiagnostic's table, the same
     * column that backs the key's diagnosticNodeId.
     */
    @JoinColumn(name = "diagnostic_node_id", referencedColumnName = "glam_node_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private SensorDiagnostic glamDiagnosticSensor;   

    public GlamSensorDiagnosticLink()
    {
    }

    public GlamSensorDiagnosticLink(GlamSensorDiagnosticLinkPK glamSensorDiagnosticLinkPK)
    {
        this.glamSensorDiagnosticLinkPK = glamSensorDiagnosticLinkPK;
    }

    public GlamSensorDiagnosticLinkPK getGlamSensorDiagnosticLinkPK()
    {
        return glamSensorDiagnosticLinkPK;
    }

    public void setGlamSensorDiagnosticLinkPK(GlamSensorDiagnosticLinkPK glamSensorDiagnosticLinkPK)
    {
        this.glamSensorDiagnosticLinkPK = glamSensorDiagnosticLinkPK;
    }

    public Node getGlamNode()
    {
        return glamNode;
    }

    public void setGlamNode(Node glamNode)
    {
        this.glamNode = glamNode;
    }    

    public SensorDiagnostic getGlamDiagnosticSensor()
    {
        return glamDiagnosticSensor;
    }

    public void setGlamDiagnosticSensor(SensorDiagnostic glamDiagnosticSensor)
    {
        this.glamDiagnosticSensor = glamDiagnosticSensor;
    }
}
