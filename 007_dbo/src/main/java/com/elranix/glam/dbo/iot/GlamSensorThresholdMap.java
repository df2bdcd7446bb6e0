/*
 * Maps a row of glam_sensor_threshold_map, which ties a threshold label to a node described by
 * sensor number, sensor type and node label. It holds only these values and no relation to a node
 * entity.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "glam_sensor_threshold_map")
public class GlamSensorThresholdMap {

	/**
	 * This is an identity column filled by the database on insert, so it is 0 until the row is
	 * saved.
	 */
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "gstm_id")
	private int gstmId;

	@Column(name = "threshold_label")
	private String thresholdLabel;

	/**
	 * Declared optional but held as a primitive int, so an unset number reads as 0.
	 */
	@Basic(optional = true)
	@Column(name = "node_number")
	private int nodeNumber;

	/**
	 * The node_type column holds the name of the sensor-type constant, so renaming a constant
	 * breaks existing rows.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "node_type")
	private IOT_Enums.eNodeSensorType nodType;

	@Column(name = "node_label")
	private String nodeLabel;


	public int getGstmId() {
		return gstmId;
	}

	public void setGstmId(int gstmId) {
		this.gstmId = gstmId;
	}

	public String getThresholdLabel() {
		return thresholdLabel;
	}

	public void setThresholdLabel(String thresholdLabel) {
		this.thresholdLabel = thresholdLabel;
	}

	public int getNodeNumber() {
		return nodeNumber;
	}

	public void setNodeNumber(int nodeNumber) {
		this.nodeNumber = nodeNumber;
	}

	public IOT_Enums.eNodeSensorType getNodType() {
		return nodType;
	}

	public void setNodType(IOT_Enums.eNodeSensorType nodType) {
		this.nodType = nodType;
	}

	public String getNodeLabel() {
		return nodeLabel;
	}

	public void setNodeLabel(String nodeLabel) {
		this.nodeLabel = nodeLabel;
	}
}
