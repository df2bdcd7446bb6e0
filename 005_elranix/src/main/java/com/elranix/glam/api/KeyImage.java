/*
 * Names one display image and its version for a key, so that client and server can tell which
 * image they mean.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An image for the display of keys, by name and version.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyImage")
public class KeyImage {
	@XmlElement(name = "imgName") private String imgName;
	/**
	 * A primitive int, so a message without imgVersion unmarshals to version 0.
	 */
	@XmlElement(name = "imgVersion") private int imgVersion;

	public String getImgName() {
		return imgName;
	}

	public void setImgName(String imgName) {
		this.imgName = imgName;
	}

	public int getImgVersion() {
		return imgVersion;
	}

	public void setImgVersion(int imgVersion) {
		this.imgVersion = imgVersion;
	}
}
