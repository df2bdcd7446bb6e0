/*
 * Maps one row of glam_access_object_rules: a rule type tied to an access object type id, with a
 * database-generated key. Only plain fields and accessors, no logic or associations.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.ISharedRules;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "glam_access_object_rules")
public class GlamAccessObjectRule implements Serializable
{
	// MEMBERS

	private static final long serialVersionUID = 1L;

	/**
	 * IDENTITY generation leaves id null until the insert runs; set it only to address an existing
	 * row.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	@Column(name = "aor_id")
	private Integer id;

	/**
	 * With no Enumerated annotation, JPA's default ordinal mapping applies, so reordering
	 * eRuleType constants changes what stored numbers mean.
	 */
	@Column(name = "aor_type")
	private ISharedRules.eRuleType type;

	@Column(name = "aoft_id")
	private Integer accessObjectTypeId;

	// GETTERS & SETTERS

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public ISharedRules.eRuleType getType() {
		return type;
	}

	public void setType(ISharedRules.eRuleType type) {
		this.type = type;
	}

	public Integer getAccessObjectTypeId() {
		return accessObjectTypeId;
	}

	public void setAccessObjectTypeId(Integer accessObjectTypeId) {
		this.accessObjectTypeId = accessObjectTypeId;
	}
}
