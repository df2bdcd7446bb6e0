/*
 * Maps one row of glam_srm_stakeholder_objholder, pairing a stakeholder with a GlamObjholder and
 * storing a creation time and an optional owner number. Identity is the embedded
 * GlamSrmStakeholderObjholderPK, built from the stakeholder id and the objholder user id. The two
 * @ManyToOne fields load the referenced entities from the key columns without writing them. equals
 * and hashCode use only the key, and the named queries filter by either key part, by creation time
 * or by owner.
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
@Table(name = "glam_srm_stakeholder_objholder")
@XmlRootElement
@NamedQueries({
		// The key-part queries navigate g.glamSrmStakeholderObjholderPK.<field>, while
		// findByKeyholderIdOwner and findByGlamSrmShareCreatedOn filter plain columns of this
		// entity.
		@NamedQuery(name = "GlamSrmStakeholderObjholder.findAll", query = "SELECT g FROM GlamSrmStakeholderObjholder g"),
		@NamedQuery(name = "GlamSrmStakeholderObjholder.findByGlamSrmShId", query = "SELECT g FROM GlamSrmStakeholderObjholder g WHERE g.glamSrmStakeholderObjholderPK.glamSrmShId = :glamSrmShId"),
		@NamedQuery(name = "GlamSrmStakeholderObjholder.findByGlamSrmShareCreatedOn", query = "SELECT g FROM GlamSrmStakeholderObjholder g WHERE g.glamSrmShareCreatedOn = :glamSrmShareCreatedOn"),
		@NamedQuery(name = "GlamSrmStakeholderObjholder.findByKeyholderIdOwner", query = "SELECT g FROM GlamSrmStakeholderObjholder g WHERE g.keyholderIdOwner = :keyholderIdOwner"),
		@NamedQuery(name = "GlamSrmStakeholderObjholder.findByGlamObjholderUserId", query = "SELECT g FROM GlamSrmStakeholderObjholder g WHERE g.glamSrmStakeholderObjholderPK.glamObjholderUserId = :glamObjholderUserId") })
public class GlamSrmStakeholderObjholder implements Serializable {
	private static final long serialVersionUID = 1L;
	// Holds the composite key; it stays null after the no-argument constructor until
	// setGlamSrmStakeholderObjholderPK is called.
	@EmbeddedId
	protected GlamSrmStakeholderObjholderPK glamSrmStakeholderObjholderPK;
	// Marked non-optional. The key-only and two-string constructors leave it null, so callers set
	// it before persisting.
	@Basic(optional = false)
	@Column(name = "glam_srm_share_created_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date glamSrmShareCreatedOn;
	// A nullable column outside the key, so changing it affects neither the row's identity nor its
	// hash.
	@Column(name = "keyholder_id_owner")
	private Integer keyholderIdOwner;
	// Joins glam_objholder_user_id to the objholder's user_id and is read-only, so the user id
	// must come from the key. Assigning a different GlamObjholder here does not move the row.
	@JoinColumn(name = "glam_objholder_user_id", referencedColumnName = "user_id", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private GlamObjholder glamObjholder;
	// The stakeholder join, read-only as well, sharing glam_srm_sh_id with the key.
	@JoinColumn(name = "glam_srm_sh_id", referencedColumnName = "sh_id", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private GlamSrmStakeholder glamSrmStakeholder;

	public GlamSrmStakeholderObjholder() {
	}

	public GlamSrmStakeholderObjholder(GlamSrmStakeholderObjholderPK glamSrmStakeholderObjholderPK) {
		this.glamSrmStakeholderObjholderPK = glamSrmStakeholderObjholderPK;
	}

	public GlamSrmStakeholderObjholder(GlamSrmStakeholderObjholderPK glamSrmStakeholderObjholderPK,
			Date glamSrmShareCreatedOn) {
		this.glamSrmStakeholderObjholderPK = glamSrmStakeholderObjholderPK;
		this.glamSrmShareCreatedOn = glamSrmShareCreatedOn;
	}

	// The stakeholder id comes first and the objholder user id second, passed in that order to the
	// key constructor.
	public GlamSrmStakeholderObjholder(String glamSrmShId, String glamObjholderUserId) {
		this.glamSrmStakeholderObjholderPK = new GlamSrmStakeholderObjholderPK(glamSrmShId, glamObjholderUserId);
	}

	public GlamSrmStakeholderObjholderPK getGlamSrmStakeholderObjholderPK() {
		return glamSrmStakeholderObjholderPK;
	}

	public void setGlamSrmStakeholderObjholderPK(
			GlamSrmStakeholderObjholderPK glamSrmStakeholderObjholderPK) {
		this.glamSrmStakeholderObjholderPK = glamSrmStakeholderObjholderPK;
	}

	public Date getGlamSrmShareCreatedOn() {
		return glamSrmShareCreatedOn;
	}

	public void setGlamSrmShareCreatedOn(Date glamSrmShareCreatedOn) {
		this.glamSrmShareCreatedOn = glamSrmShareCreatedOn;
	}

	public Integer getKeyholderIdOwner() {
		return keyholderIdOwner;
	}

	public void setKeyholderIdOwner(Integer keyholderIdOwner) {
		this.keyholderIdOwner = keyholderIdOwner;
	}

	public GlamObjholder getGlamObjholder() {
		return glamObjholder;
	}

	public void setGlamObjholder(GlamObjholder glamObjholder) {
		this.glamObjholder = glamObjholder;
	}

	public GlamSrmStakeholder getGlamSrmStakeholder() {
		return glamSrmStakeholder;
	}

	public void setGlamSrmStakeholder(GlamSrmStakeholder glamSrmStakeholder) {
		this.glamSrmStakeholder = glamSrmStakeholder;
	}

	// Uses the key's hash, or 0 when no key is set, consistent with equals. Changing the key while
	// the entity is in a hash-based collection strands it in the wrong bucket.
	@Override
	public int hashCode() {
		int hash = 0;
		hash += (glamSrmStakeholderObjholderPK != null ? glamSrmStakeholderObjholderPK.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof GlamSrmStakeholderObjholder)) {
			return false;
		}
		GlamSrmStakeholderObjholder other = (GlamSrmStakeholderObjholder) object;
		// Two instances match when both keys are null or the keys are equal; the owner, the
		// timestamp and the relations do not count.
		if ((this.glamSrmStakeholderObjholderPK == null && other.glamSrmStakeholderObjholderPK != null)
				|| (this.glamSrmStakeholderObjholderPK != null
						&& !this.glamSrmStakeholderObjholderPK.equals(other.glamSrmStakeholderObjholderPK))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "com.elranix.glam.dbo.GlamSrmStakeholderObjholder[ glamSrmStakeholderObjholderPK="
				+ glamSrmStakeholderObjholderPK + " ]";
	}

}
