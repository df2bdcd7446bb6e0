package com.elranix.glam.api.iot.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The alarm workflow of one device message: when it was triggered, the device it came from and its
 * nodes with their alarm state. It is handed to the alarm workflow handler, or published as it is
 * to scripted alarm logic.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Workflow")
public class Workflow {
	/**
	 * The time of the device update that triggered the workflow.
	 */
	@XmlElement(name = "triggeredOn") private Date triggeredOn;
	@XmlElement(name = "device") private WorkflowDevice device;
	@XmlElement(name = "nodes") private List<WorkflowNode> nodes;

	/**
	 * Starts with an empty list, so callers can add nodes without a null check.
	 */
	public Workflow() {
		this.nodes = new ArrayList<WorkflowNode>();
	}

	/**
	 * Stores the given list as it is. Later changes to that list show up here, and a null list
	 * stays null.
	 */
	public Workflow(Date triggeredOn, WorkflowDevice device, List<WorkflowNode> nodes) {
		this.triggeredOn = triggeredOn;
		this.device = device;
		this.nodes = nodes;
	}

	/**
	 * The accessors say TriggeredOnDate, but the field and XML element are triggeredOn. With FIELD
	 * access the element name follows the annotation.
	 */
	public Date getTriggeredOnDate() {
		return triggeredOn;
	}

	public void setTriggeredOnDate(Date triggeredOn) {
		this.triggeredOn = triggeredOn;
	}

	public WorkflowDevice getDevice() {
		return device;
	}

	public void setDevice(WorkflowDevice device) {
		this.device = device;
	}

	public List<WorkflowNode> getNodes() {
		return nodes;
	}

	public void setNodes(List<WorkflowNode> nodes) {
		this.nodes = nodes;
	}
}
