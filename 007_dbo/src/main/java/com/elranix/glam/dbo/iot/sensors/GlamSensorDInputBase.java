/*
 * JPA entity for the glam_sensor_dinput table, holding one digital input per node keyed by
 * glam_node_id, with a nullable current bit state and a nullable cleared-state value. The owning
 * GlamNodeBase is joined eagerly through the same column, but only nodeId writes that column. The
 * class itself holds only getters and setters.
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
@Table(name = "glam_sensor_dinput")
public class GlamSensorDInputBase implements Serializable
{
	/**
	 * Assigned by the caller, not generated, and it must match an existing node_id for the join
	 * below to find a node.
	 */
	@Id
	@Basic(optional = false)
	@Column(name = "glam_node_id")
	protected int nodeId;

	/**
	 * Boxed, so a NULL column stays null, which is distinct from both true and false.
	 */
	@Basic(optional = true)
	@Column(name = "sensor_dinput_bit_state")
	protected Boolean sensorBitState;

	/**
	 * A separate nullable column, set and read independently of the bit state.
	 */
	@Basic(optional = true)
	@Column(name = "dinput_cleared_state")
	protected Boolean clearedState;

	/**
	 * Read-only join on the key column, loaded with every row; a missing node leaves this field
	 * null.
	 */
	@JoinColumn(name = "glam_node_id", referencedColumnName = "node_id", insertable = false, updatable = false)
	@ManyToOne(fetch = FetchType.EAGER)
	@NotFound(action = NotFoundAction.IGNORE)
	private GlamNodeBase glamNodeBase;

	public GlamSensorDInputBase()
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

	public GlamNodeBase getGlamNodeBase()
	{
		return glamNodeBase;
	}

	public void setGlamNodeBase(GlamNodeBase glamNodeBase)
	{
		this.glamNodeBase = glamNodeBase;
	}
}
