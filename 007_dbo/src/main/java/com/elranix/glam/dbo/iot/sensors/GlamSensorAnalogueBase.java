/*
 * JPA entity for the glam_sensor_analogue table, holding one analogue reading per node keyed by
 * glam_node_id. Alongside the reading it stores optional high and low thresholds, a reference
 * value, a band, a trigger value and an alarm mechanism that defaults to DEVICE. It implements
 * IThresholdable and IAnalogueValue, so callers can read and write the value and thresholds
 * through those interfaces; the interface's "difference" accessors are backed by the
 * alarm_threshold_trigger column. The owning GlamNodeBase is joined eagerly and read-only through
 * the same key column.
 */
package com.elranix.glam.dbo.iot.sensors;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.dbo.iot.GlamNodeBase;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_sensor_analogue")
public class GlamSensorAnalogueBase implements Serializable, IThresholdable, IAnalogueValue
{
	/**
	 * Assigned, not generated: it must equal the owning node's node_id before the row is
	 * persisted.
	 */
	@Id
	@Basic(optional = false)
	@Column(name = "glam_node_id")
	protected int nodeId;

	@Basic(optional = false)
	@Column(name = "sensor_analogue_value")
	protected float sensorValue;

	/**
	 * Boxed thresholds, so a NULL column means "not set" rather than 0.0.
	 */
	@Column(name = "alarm_threshold_high")
	private Float alarmThresholdHigh;

	@Column(name = "alarm_threshold_low")
	private Float alarmThresholdLow;

	/**
	 * Stored by constant name, and the initializer covers only instances built in code. A row
	 * loaded with a NULL column leaves the field null, which is why both the getter and the setter
	 * substitute DEVICE.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "alarm_mechanism")
	private IOT_Enums.eAnalogueAlarmMechanism alarmMechanism = IOT_Enums.eAnalogueAlarmMechanism.DEVICE;

	@Column(name = "alarm_threshold_reference")
	private Float thresholdReference;

	@Column(name = "alarm_threshold_band")
	private Float thresholdBand;

	@Column(name = "alarm_threshold_trigger")
	private Float alarmThresholdTrigger;

	/**
	 * Read-only and eager: glam_node_id is written only through nodeId. A missing node row leaves
	 * this field null rather than raising an error.
	 */
	@JoinColumn(name = "glam_node_id", referencedColumnName = "node_id", insertable = false, updatable = false)
	@ManyToOne(fetch = FetchType.EAGER)
	@NotFound(action = NotFoundAction.IGNORE)
	private GlamNodeBase glamNodeBase;

	public GlamSensorAnalogueBase()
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

	/**
	 * Has no column of its own; it writes the same field that is stored in
	 * alarm_threshold_trigger.
	 */
	@Override
	public void setAlarmThresholdDifference(Float trigger)
	{
		alarmThresholdTrigger = trigger;
	}

	@Override
	public Float getAlarmThresholdDifference()
	{
		return alarmThresholdTrigger;
	}

	@Override
	public Float getAlarmThresholdHigh()
	{
		return alarmThresholdHigh;
	}

	@Override
	public void setAlarmThresholdHigh(Float alarmThresholdHigh)
	{
		this.alarmThresholdHigh = alarmThresholdHigh;
	}

	@Override
	public Float getAlarmThresholdLow()
	{
		return alarmThresholdLow;
	}

	@Override
	public void setAlarmThresholdLow(Float alarmThresholdLow)
	{
		this.alarmThresholdLow = alarmThresholdLow;
	}

	@Override
	public float getSensorValue()
	{
		return sensorValue;
	}

	@Override
	public void setSensorValue(float sensorValue)
	{
		this.sensorValue = sensorValue;
	}

	/**
	 * Covers the case where loading has left the field null. For example, a row with
	 * alarm_mechanism NULL loads as null, and this getter still returns DEVICE.
	 */
	public IOT_Enums.eAnalogueAlarmMechanism getAlarmMechanism()
	{
		if (alarmMechanism == null)
		{
			return IOT_Enums.eAnalogueAlarmMechanism.DEVICE;
		}
		return alarmMechanism;
	}

	/**
	 * Maps null to DEVICE, so the field never holds null after this setter is called.
	 */
	public void setAlarmMechanism(IOT_Enums.eAnalogueAlarmMechanism alarmMechanism)
	{
		if (alarmMechanism == null)
		{
			this.alarmMechanism = IOT_Enums.eAnalogueAlarmMechanism.DEVICE;
		}
		else
		{
			this.alarmMechanism = alarmMechanism;
		}
	}

	public Float getThresholdReference()
	{
		return thresholdReference;
	}

	public void setThresholdReference(Float thresholdReference)
	{
		this.thresholdReference = thresholdReference;
	}

	public Float getThresholdBand()
	{
		return thresholdBand;
	}

	public void setThresholdBand(Float thresholdBand)
	{
		this.thresholdBand = thresholdBand;
	}

	public GlamNodeBase getGlamNodeBase()
	{
		return glamNodeBase;
	}

	/**
	 * Affects only the in-memory object; which node the row belongs to is decided by nodeId.
	 */
	public void setGlamNodeBase(GlamNodeBase glamNodeBase)
	{
		this.glamNodeBase = glamNodeBase;
	}
}
