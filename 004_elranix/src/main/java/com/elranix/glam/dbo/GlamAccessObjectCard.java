/*
 * Subclass entity for glam_access_object_card, joined to the parent table on access_object_id, so
 * each card row pairs with a parent row that has the same key. It also maps that parent row a
 * second time as a read-only one-to-one on the same column. The key accessors, equals, hashCode
 * and toString follow the parent's key-only rules, except that equals accepts only other cards.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_access_object_card")
@PrimaryKeyJoinColumn(name="access_object_id", referencedColumnName="access_object_id")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamAccessObjectCard.findAll", query = "SELECT g FROM GlamAccessObjectCard g") })
public class GlamAccessObjectCard extends GlamAccessObject implements Serializable {

	private static final long serialVersionUID = 1L;

	// Neither insertable nor updatable, so this association never writes the key column; the
	// inherited accessObjectId owns it. optional=false tells JPA the matching parent row must
	// exist.
	@JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
	@OneToOne(optional = false)
	private GlamAccessObject glamAccessObject;

	public GlamAccessObjectCard() {
	}

	// Writes the inherited protected key field directly, with the same effect as the parent's
	// single-argument constructor.
	public GlamAccessObjectCard(String accessObjectId) {
		this.accessObjectId = accessObjectId;
	}

	@Override
	public String getAccessObjectId() {
		return accessObjectId;
	}
	
    @Override
	public void setAccessObjectId(String accessObjectId) {
		this.accessObjectId = accessObjectId;
	}

	public GlamAccessObject getGlamAccessObject() {
		return glamAccessObject;
	}

	public void setGlamAccessObject(GlamAccessObject glamAccessObject) {
		this.glamAccessObject = glamAccessObject;
	}

	// Same key-only hash as the parent, so a card and a parent instance with equal keys hash
	// alike.
	@Override
	public int hashCode() {
		int hash = 0;
		hash += (accessObjectId != null ? accessObjectId.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof GlamAccessObjectCard)) {
			return false;
		}
		GlamAccessObjectCard other = (GlamAccessObjectCard) object;
		if ((this.accessObjectId == null && other.accessObjectId != null) || (this.accessObjectId != null && !this.accessObjectId.equals(other.accessObjectId))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "com.elranix.glam.dbo.GlamAccessObjectCard[ accessObjectId=" + accessObjectId + " ]";
	}

}
