/*
 * JPA entity for the glam_sensor_accelerometer table, with one row per node keyed by glam_node_id.
 * Each row holds current x, y and z readings, a second set of x, y and z "flat" values, and an
 * optional trigger value. The same key column also drives an eager, read-only link to the owning
 * GlamNodeBase, so only nodeId decides which node a row belongs to when it is written. The class
 * itself holds only getters and setters.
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
@Table(name = "glam_sensor_accelerometer")
public class GlamSensorAccelerometerBase implements Serializable
{
	/**
	 * Not generated: the caller must set this to the owning node's id before persisting, since it
	 * is both the primary key and the join column.
	 */
	@Id
	@Basic(optional = false)
	@Column(name = "glam_node_id")
	protected int nodeId;

	/**
	 * Primitive floats mapped as non-optional, so a new instance starts every reading at 0.0 until
	 * it is set.
	 */
	@Basic(optional = false)
	@Column(name = "sensor_accelerometer_x_value")
	protected float sensorXValue;

	@Basic(optional = false)
	@Column(name = "sensor_accelerometer_y_value")
	protected float sensorYValue;

	@Basic(optional = false)
	@Column(name = "sensor_accelerometer_z_value")
	protected float sensorZValue;

	/**
	 * The flat values are separate non-optional columns, stored alongside the raw readings and
	 * defaulting to 0.0 in the same way.
	 */
	@Basic(optional = false)
	@Column(name = "sensor_accelerometer_x_flat_value")
	protected float sensorXFlatValue;

	@Basic(optional = false)
	@Column(name = "sensor_accelerometer_y_flat_value")
	protected float sensorYFlatValue;

	@Basic(optional = false)
	@Column(name = "sensor_accelerometer_z_flat_value")
	protected float sensorZFlatValue;

	/**
	 * Boxed so that a NULL column (no trigger configured) stays null instead of becoming 0.0.
	 */
	@Column(name = "sensor_accelerometer_trigger")
	private Float alarmThresholdTrigger;

	/**
	 * Marked not insertable and not updatable because glam_node_id is already written through
	 * nodeId. It is loaded eagerly with each sensor row, and if no node row matches, the field is
	 * left null instead of raising an error.
	 */
	@JoinColumn(name = "glam_node_id", referencedColumnName = "node_id", insertable = false, updatable = false)
	@ManyToOne(fetch = FetchType.EAGER)
	@NotFound(action = NotFoundAction.IGNORE)
	private GlamNodeBase glamNodeBase;

	/**
	 * No-argument constructor that JPA needs in order to create instances when loading rows.
	 */
	public GlamSensorAccelerometerBase()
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

	public float getSensorXValue()
	{
		return sensorXValue;
	}

	public void setSensorXValue(float sensorXValue)
	{
		this.sensorXValue = sensorXValue;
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

	public float getSensorXFlatValue()
	{
		return sensorXFlatValue;
	}

	public void setSensorXFlatValue(float sensorXFlatValue)
	{
		this.sensorXFlatValue = sensorXFlatValue;
	}

	public float getSensorYFlatValue()
	{
		return sensorYFlatValue;
	}

	public void setSensorYFlatValue(float sensorYFlatValue)
	{
		this.sensorYFlatValue = sensorYFlatValue;
	}

	public float getSensorZFlatValue()
	{
		return sensorZFlatValue;
	}

	public void setSensorZFlatValue(float sensorZFlatValue)
	{
		this.sensorZFlatValue = sensorZFlatValue;
	}

	public Float getAlarmThresholdTrigger()
	{
		return alarmThresholdTrigger;
	}

	public void setAlarmThresholdTrigger(Float alarmThresholdTrigger)
	{
		this.alarmThresholdTrigger = alarmThresholdTrigger;
	}

	public GlamNodeBase getGlamNodeBase()
	{
		return glamNodeBase;
	}

	/**
	 * Changes only the in-memory reference; the stored link follows nodeId, so moving a sensor to
	 * another node means calling setNodeId.
	 */
	public void setGlamNodeBase(GlamNodeBase glamNodeBase)
	{
		this.glamNodeBase = glamNodeBase;
	}
}
