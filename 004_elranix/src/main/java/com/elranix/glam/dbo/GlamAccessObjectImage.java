package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Standalone entity with no link to the GlamAccessObject hierarchy. It has no equals or hashCode,
 * so instances compare by reference.
 */
@Entity
@Table(name = "glam_access_object_image")
public class GlamAccessObjectImage implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * IDENTITY lets the database assign imgId on insert, so it stays null until the row is
	 * flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	@Column(name = "img_id")
	private Integer imgId;
	
	@Column(name = "img_name")
	private String imgName;
	
	/**
	 * A primitive int, so a new instance starts at 0 and a null column value cannot be held.
	 */
	@Column(name = "img_version")
	private int imgVersion;
	
	@Column(name = "img_md5")
	private String imgMD5;
	
	@Column(name = "img_location")
	private String imgLocation;

	/**
	 * @return the imgId
	 */
	public Integer getImgId() {
		return imgId;
	}

	/**
	 * @param imgId the imgId to set
	 */
	public void setImgId(Integer imgId) {
		this.imgId = imgId;
	}

	/**
	 * @return the imgLocation
	 */
	public String getImgLocation() {
		return imgLocation;
	}

	/**
	 * @param imgLocation the imgLocation to set
	 */
	public void setImgLocation(String imgLocation) {
		this.imgLocation = imgLocation;
	}

	/**
	 * @return the imgMD5
	 */
	public String getImgMD5() {
		return imgMD5;
	}

	/**
	 * @param imgMD5 the imgMD5 to set
	 */
	public void setImgMD5(String imgMD5) {
		this.imgMD5 = imgMD5;
	}

	/**
	 * @return the imgName
	 */
	public String getImgName() {
		return imgName;
	}

	/**
	 * @param imgName the imgName to set
	 */
	public void setImgName(String imgName) {
		this.imgName = imgName;
	}

	/**
	 * @return the imgVersion
	 */
	public int getImgVersion() {
		return imgVersion;
	}

	/**
	 * @param imgVersion the imgVersion to set
	 */
	public void setImgVersion(int imgVersion) {
		this.imgVersion = imgVersion;
	}	
}
