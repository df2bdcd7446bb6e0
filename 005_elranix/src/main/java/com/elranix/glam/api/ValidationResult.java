package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The result of validating an object: how many validations it has of those required, and the
 * object as it is now.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidationResult")
public class ValidationResult<T> {
	/**
	 * Counts only: validations 1 with required 2 means one more is needed. Nothing here checks
	 * validations against required.
	 */
	@XmlElement(name = "validations") private int validations;
	@XmlElement(name = "required") private int required;
	@XmlElement(name = "item") private T item;

	public int getValidations() {
		return validations;
	}

	public void setValidations(int validations) {
		this.validations = validations;
	}

	public int getRequired() {
		return required;
	}

	public void setRequired(int required) {
		this.required = required;
	}

	public T getItem() {
		return item;
	}

	public void setItem(T item) {
		this.item = item;
	}
}
