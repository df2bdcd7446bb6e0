/*
 * Maps one row of the glam_srm_stakeholder_access_object table, which pairs a stakeholder with an
 * access object and records when that pairing was created. The row's identity is the embedded
 * GlamSrmStakeholderAccessObjectPK, which holds both ids. The two @ManyToOne fields load the
 * referenced entities from those same key columns but are never written by the provider, so the
 * key alone decides what is stored. equals and hashCode use only that key, and the named queries
 * fetch all rows or filter by either key part or by creation time.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contiene i permessi di un qualsiasi stakeholder/catena di delegati
 * 
 */
@Entity
@Table(name = "glam_srm_stakeholder_access_object")
@XmlRootElement
@NamedQueries({
		// The key-part queries reach through the embedded id path
		// g.glamSrmStakeholderAccessObjectPK.<field>, because those columns are mapped on the key
		// class rather than on this entity.
		@NamedQuery(name = "GlamSrmStakeholderAccessObject.findAll", query = "SELECT g FROM GlamSrmStakeholderAccessObject g"),
		@NamedQuery(name = "GlamSrmStakeholderAccessObject.findByGlamSrmShId", query = "SELECT g FROM GlamSrmStakeholderAccessObject g WHERE g.glamSrmStakeholderAccessObjectPK.glamSrmShId = :glamSrmShId"),
		@NamedQuery(name = "GlamSrmStakeholderAccessObject.findByGlamSrmShareCreatedOn", query = "SELECT g FROM GlamSrmStakeholderAccessObject g WHERE g.glamSrmShareCreatedOn = :glamSrmShareCreatedOn"),
		@NamedQuery(name = "GlamSrmStakeholderAccessObject.findByAccessObjectId", query = "SELECT g FROM GlamSrmStakeholderAccessObject g WHERE g.glamSrmStakeholderAccessObjectPK.accessObjectId = :accessObjectId") })
public class GlamSrmStakeholderAccessObject implements Serializable {
	private static final long serialVersionUID = 1L;
	// The single field holding the composite key. The constructors that take ids fill it; the
	// no-argument one leaves it null until setGlamSrmStakeholderAccessObjectPK is called.
	@EmbeddedId
	protected GlamSrmStakeholderAccessObjectPK glamSrmStakeholderAccessObjectPK;
	// Marked non-optional for the persistence provider. The key-only and two-string constructors
	// leave it null, so callers set it before persisting.
	@Basic(optional = false)
	@Column(name = "glam_srm_share_created_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date glamSrmShareCreatedOn;
	// Reads the same access_object_id column that the key writes. Because insertable and updatable
	// are false, assigning a different GlamAccessObject here leaves the stored id unchanged; only
	// the key changes it.
	@JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private GlamAccessObject glamAccessObject;
	// Joins glam_srm_sh_id to the stakeholder's sh_id and is read-only like the join above, so the
	// stakeholder id must be set in the key.
	@JoinColumn(name = "glam_srm_sh_id", referencedColumnName = "sh_id", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private GlamSrmStakeholder glamSrmStakeholder;

	public GlamSrmStakeholderAccessObject() {
	}

	public GlamSrmStakeholderAccessObject(GlamSrmStakeholderAccessObjectPK glamSrmStakeholderAccessObjectPK) {
		this.glamSrmStakeholderAccessObjectPK = glamSrmStakeholderAccessObjectPK;
	}

	public GlamSrmStakeholderAccessObject(GlamSrmStakeholderAccessObjectPK glamSrmStakeholderAccessObjectPK,
			Date glamSrmShareCreatedOn) {
		this.glamSrmStakeholderAccessObjectPK = glamSrmStakeholderAccessObjectPK;
		this.glamSrmShareCreatedOn = glamSrmShareCreatedOn;
	}

	// Argument order matters: the stakeholder id comes first and the access object id second,
	// matching the key class constructor.
	public GlamSrmStakeholderAccessObject(String glamSrmShId, String accessObjectId) {
		this.glamSrmStakeholderAccessObjectPK = new GlamSrmStakeholderAccessObjectPK(glamSrmShId, accessObjectId);
	}

	public GlamSrmStakeholderAccessObjectPK getGlamSrmStakeholderAccessObjectPK() {
		return glamSrmStakeholderAccessObjectPK;
	}

	public void setGlamSrmStakeholderAccessObjectPK(
			GlamSrmStakeholderAccessObjectPK glamSrmStakeholderAccessObjectPK) {
		this.glamSrmStakeholderAccessObjectPK = glamSrmStakeholderAccessObjectPK;
	}

	public Date getGlamSrmShareCreatedOn() {
		return glamSrmShareCreatedOn;
	}

	public void setGlamSrmShareCreatedOn(Date glamSrmShareCreatedOn) {
		this.glamSrmShareCreatedOn = glamSrmShareCreatedOn;
	}

	public GlamAccessObject getGlamAccessObject() {
		return glamAccessObject;
	}

	public void setGlamAccessObject(GlamAccessObject glamAccessObject) {
		this.glamAccessObject = glamAccessObject;
	}

	public GlamSrmStakeholder getGlamSrmStakeholder() {
		return glamSrmStakeholder;
	}

	public void setGlamSrmStakeholder(GlamSrmStakeholder glamSrmStakeholder) {
		this.glamSrmStakeholder = glamSrmStakeholder;
	}

	// Uses the key's hash, or 0 when no key is set, so it agrees with equals. Changing the key
	// after the entity is put in a hash-based collection leaves it in the wrong bucket.
	@Override
	public int hashCode() {
		int hash = 0;
		hash += (glamSrmStakeholderAccessObjectPK != null ? glamSrmStakeholderAccessObjectPK.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof GlamSrmStakeholderAccessObject)) {
			return false;
		}
		GlamSrmStakeholderAccessObject other = (GlamSrmStakeholderAccessObject) object;
		// Two instances match when both keys are null or the keys are equal; the timestamp and
		// relation fields play no part.
		if ((this.glamSrmStakeholderAccessObjectPK == null && other.glamSrmStakeholderAccessObjectPK != null)
				|| (this.glamSrmStakeholderAccessObjectPK != null
						&& !this.glamSrmStakeholderAccessObjectPK.equals(other.glamSrmStakeholderAccessObjectPK))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "com.elranix.glam.dbo.GlamSrmStakeholderAccessObject[ glamSrmStakeholderAccessObjectPK="
				+ glamSrmStakeholderAccessObjectPK + " ]";
	}

}
