/*
 * JPA entity for the glam_sensor_diagnostic table, holding a nullable fault flag for each node
 * keyed by glam_node_id. It has the same eager, read-only link to GlamNodeBase through the key
 * column as the other sensor entities, and nothing beyond getters and setters.
 */
package com.elranix.glam.dbo.iot.sensors;

import com.elranix.glam.dbo.iot.GlamNodeBase;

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

@Entity
@Table(name = "glam_sensor_diagnostic")
public class GlamSensorDiagnosticBase implements Serializable
{
	/**
	 * Caller-assigned key that is also the join column, so it must be set to the node's id before
	 * persisting.
	 */
	@Id
	@Basic(optional = false)
	@Column(name = "glam_node_id")
	protected int nodeId;

	/**
	 * Boxed, so an unset fault flag stays null rather than reading as false.
	 */
	@Basic(optional = true)
	@Column(name = "fault_detected")
	protected Boolean faultDetected;

	/**
	 * Not insertable or updatable, since nodeId already writes glam_node_id. The node is fetched
	 * eagerly, and the field is left null if no matching node exists.
	 */
	@JoinColumn(name = "glam_node_id", referencedColumnName = "node_id", insertable = false, updatable = false)
	@ManyToOne(fetch = FetchType.EAGER)
	@NotFound(action = NotFoundAction.IGNORE)
	private GlamNodeBase glamNodeBase;

	public GlamSensorDiagnosticBase()
	{
		// nothing really happens here
	}

	public int getNodeId()
	{
		return nodeId;
	}

	public void setNodeId(int nodeId)
	{
		this.nodeId = nodeId;
	}

	public Boolean getFaultDetected()
	{
		return faultDetected;
	}

	public void setFaultDetected(Boolean faultDetected)
	{
		this.faultDetected = faultDetected;
	}

	public GlamNodeBase getGlamNodeBase()
	{
		return glamNodeBase;
	}

	/**
	 * Changes only the loaded reference; the stored link follows nodeId.
	 */
	public void setGlamNodeBase(GlamNodeBase glamNodeBase)
	{
		this.glamNodeBase = glamNodeBase;
	}
}
