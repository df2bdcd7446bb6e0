/*
 * Describes one group of schedule options, bound by JAXB field access. Groups carry a position in
 * index, may be required or inactive, and may point to another group through dependentGroup, which
 * is nested as a whole object rather than referenced by id. The options of the group travel in a
 * list.
 */
package com.elranix.glam.api;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A group of schedule options (a field of a schedule), with its position, whether it is required,
 * and the group whose choice it depends on.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScheduleGroup")
public class ScheduleGroup {
	@XmlElement(name = "id") private Integer id;
	@XmlElement(name = "name") private String name;
	/**
	 * Boxed, so an unset position is null, and code that sorts by it must handle that case.
	 */
	@XmlElement(name = "index") private Integer index;
	/**
	 * The flags are boxed Booleans, so each can be true, false or null when its element is absent.
	 */
	@XmlElement(name = "required") private Boolean required;
	@XmlElement(name = "ticketField") private Boolean ticketField;
	@XmlElement(name = "active") private Boolean active;
	/**
	 * Nested as a full ScheduleGroup, so marshalling a group writes its dependent group inside it,
	 * and that group's own dependent group in turn. A chain that leads back to an earlier group
	 * cannot be written out as a tree.
	 */
	@XmlElement(name = "dependentGroup") private ScheduleGroup dependentGroup;
	/**
	 * Null when absent; the getter returns the stored list itself rather than a copy.
	 */
	@XmlElement(name = "options") private List<ScheduleOption> options;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public Boolean getTicketField() {
		return ticketField;
	}

	public void setTicketField(Boolean ticketField) {
		this.ticketField = ticketField;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public ScheduleGroup getDependentGroup() {
		return dependentGroup;
	}

	public void setDependentGroup(ScheduleGroup dependentGroup) {
		this.dependentGroup = dependentGroup;
	}

	public List<ScheduleOption> getOptions() {
		return options;
	}

	public void setOptions(List<ScheduleOption> options) {
		this.options = options;
	}
}
