/*
 * Carries one page of a generic query result for JAXB; callers set both fields before it is
 * marshalled.
 */
package com.elranix.glam.api;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One page of a query: the items and the total count of all pages.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaginationResult")
public class PaginationResult<T> {
	/**
	 * With FIELD access, JAXB reads these fields directly, so the element names come from these
	 * annotations and not from the getters.
	 */
	@XmlElement(name = "count") private int count;
	@XmlElement(name = "list") private List<T> list;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}
}
