/*
 * Serves as the common base of the scanned-asset hierarchy. @XmlSeeAlso makes a JAXB context built
 * for Asset also know LockAsset, FibreAsset and EquipmentAsset. A subclass instance held as an
 * Asset therefore marshals with its own fields and an xsi:type naming its kind.
 */
package com.elranix.glam.asset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * What a scanned tag stands for; the subclasses add the details of each kind of asset.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Asset")
@XmlSeeAlso({LockAsset.class, FibreAsset.class, EquipmentAsset.class})
public class Asset {
	// The id is text, not a number, so ids such as "007" and "7" stay distinct.
	@XmlElement(name = "assetId") private String assetId;
	@XmlElement(name = "name") private String name;
	@XmlElement(name = "description") private String description;

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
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
