/*
 * Composite key for GlamSensorDiagnosticLink, embedded in that entity and pairing the diagnostic
 * node id with the linked node id. equals and hashCode compare both ids, so two keys holding the
 * same pair identify the same link.
 */
package com.elranix.glam.dbo.iot.sensors;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamSensorDiagnosticLinkPK implements Serializable
{
    @Basic(optional = false)
    @Column(name = "diagnostic_node_id")
    private Integer diagnosticNodeId;

    @Basic(optional = false)
    @Column(name = "node_id")
    private Integer nodeId;

    public GlamSensorDiagnosticLinkPK()
    {
    }

    public GlamSensorDiagnosticLinkPK(Integer diagnostic_node_id, Integer node_id)
    {
        this.diagnosticNodeId = diagnostic_node_id;
        this.nodeId = node_id;
    }

    public Integer getDiagnosticNodeId()
    {
        return diagnosticNodeId;
    }

    public void setDiagnosticNodeId(Integer diagnostic_node_Id)
    {
        this.diagnosticNodeId = diagnostic_node_Id;
    }

    public Integer getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(Integer node_Id)
    {
        this.nodeId = node_Id;
    }

    @Override
    public int hashCode()
    {
        // Each id is mixed in with multiplier 43, and a null id adds 0. For diagnosticNodeId 1 and
        // nodeId 2 the hash is 43*5+1 = 216, then 43*216+2 = 9290, while two null ids give 9245.
        int hash = 5;
        hash = 43 * hash + (this.diagnosticNodeId != null ? this.diagnosticNodeId.hashCode() : 0);
        hash = 43 * hash + (this.nodeId != null ? this.nodeId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;

        if (obj == null) return false;

        // Compares exact classes, so an instance of a subclass never equals a plain key even when
        // its ids are the same.
        if (getClass() != obj.getClass()) return false;

        final GlamSensorDiagnosticLinkPK other = (GlamSensorDiagnosticLinkPK) obj;

        // The reference check first lets two nulls, or the same Integer, pass. Otherwise a null
        // here against a value, or two unequal values, ends in false.
        if (this.diagnosticNodeId != other.diagnosticNodeId && (this.diagnosticNodeId == null || !this.diagnosticNodeId.equals(other.diagnosticNodeId)))
        {
            return false;
        }

        if (this.nodeId != other.nodeId && (this.nodeId == null || !this.nodeId.equals(other.nodeId)))
        {
            return false;
        }

        return true;
    }
}
