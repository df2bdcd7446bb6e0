package com.elranix.glam.api;

import com.elranix.krest.base.SystemUser;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A keyholder (object holder): a user of keys, with the domains, group and tags it belongs to and
 * the keys assigned to it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Keyholder")
public class Keyholder extends SystemUser {
	/**
	 * Null, not empty, when no domains element is present.
	 */
	@XmlElement(name = "domains") private List<Domain> domains;
	/**
	 * The keyholder group; 0 for none.
	 */
	@XmlElement(name = "groupId") private int groupId;
	@XmlElement(name = "tags") private List<Tag> tags;
	/**
	 * The keys assigned to the keyholder, each a full Key.
	 */
	@XmlElement(name = "accessObjects") private List<Key> accessObjects;
	/**
	 * Boxed: null when not given, distinct from 0.
	 */
	@XmlElement(name = "fingerprintCount") private Integer fingerprintCount;
	/**
	 * Set on its own; nothing here keeps it in step with accessObjects.
	 */
	@XmlElement(name = "hasKeys") private Boolean hasKeys;
	/**
	 * Whether the keyholder belongs to this system rather than to a stakeholder.
	 */
	@XmlElement(name = "isOwner") private Boolean isOwner;

	public List<Domain> getDomains() {
		return domains;
	}

	public void setDomains(List<Domain> domains) {
		this.domains = domains;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}

	public List<Key> getAccessObjects() {
		return accessObjects;
	}

	public void setAccessObjects(List<Key> accessObjects) {
		this.accessObjects = accessObjects;
	}

	public Integer getFingerprintCount() {
		return fingerprintCount;
	}

	public void setFingerprintCount(Integer fingerprintCount) {
		this.fingerprintCount = fingerprintCount;
	}

	public Boolean getHasKeys() {
		return hasKeys;
	}

	public void setHasKeys(Boolean hasKeys) {
		this.hasKeys = hasKeys;
	}

	public Boolean getIsOwner() {
		return isOwner;
	}

	public void setIsOwner(Boolean isOwner) {
		this.isOwner = isOwner;
	}
}
