/*
 * Identifies the device a workflow came from, with its numeric type and revision kept as raw boxed
 * integers rather than enums.
 */
package com.elranix.glam.api.iot.workflow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The device a workflow belongs to: id, label, device type and hardware revision (which picks the
 * scripted alarm logic).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkflowDevice")
public class WorkflowDevice {
	/**
	 * A boxed Integer, unlike the int node id, so compare ids with equals: == checks identity and
	 * fails for equal values outside the small cached range of -128 to 127.
	 */
	@XmlElement(name = "id") private Integer id;
	@XmlElement(name = "label") private String label;
	/**
	 * A raw number with no enum mapping here.
	 */
	@XmlElement(name = "type") private Integer type;
	@XmlElement(name = "revision") private Integer revision;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getRevision() {
		return revision;
	}

	public void setRevision(Integer revision) {
		this.revision = revision;
	}
}
