/*
 * A tag record with an int id, a name, a description and an Integer colour. It is bound to XML
 * field by field and is Serializable, so it can travel inside a serialized Stakeholder.
 */
package com.elranix.glam.api;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A tag that locks, keys and keyholders are labelled with.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Tag")
public class Tag implements Serializable {
	/**
	 * tagId is a primitive int, so a tag read from XML without the element gets id 0 and is always
	 * written with an id.
	 */
	@XmlElement(name = "tagId") private int tagId;
	@XmlElement(name = "tagName") private String tagName;
	@XmlElement(name = "tagDescription") private String tagDescription;
	/**
	 * tagColour is a boxed Integer, so null means no colour and leaves the element out; this class
	 * does not set how a colour is encoded as a number.
	 */
	@XmlElement(name = "tagColour") private Integer tagColour;

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getTagDescription() {
		return tagDescription;
	}

	public void setTagDescription(String tagDescription) {
		this.tagDescription = tagDescription;
	}

	public Integer getTagColour() {
		return tagColour;
	}

	public void setTagColour(Integer tagColour) {
		this.tagColour = tagColour;
	}
}
