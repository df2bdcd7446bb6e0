package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Something known by an id, a name and a description (lock families, variants and user lock types).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Describable")
public abstract class Describable {
	/**
	 * Every subclass inherits these three elements in its XML; AuxilaryLockType adds nothing else,
	 * so its XML holds only these.
	 */
	@XmlElement(name = "id") private Integer id;
	@XmlElement(name = "name") private String name;
	@XmlElement(name = "description") private String description;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
