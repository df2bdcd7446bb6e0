package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entität Sequence zum Speichern der History.
 *
 * Die Klasse besteht aus den Attributen und Methoden zum Verwalten einer
 * Sequence.
 *
 */
@Entity
@Table(name = "glam_his_schema_sequence")
@XmlRootElement
@NamedQueries({ @NamedQuery(name = "GlamHisSchemaSequence.findAll", query = "SELECT g FROM GlamHisSchemaSequence g") })
public class GlamHisSchemaSequence implements Serializable {

	private static final long serialVersionUID = 1L;

	// Unlike the other history entities there is no generated value, so the caller must set hisId
	// before persisting or the insert has no key.
	@Id
	@Basic(optional = false)
	@Column(name = "his_id")
	private Long hisId;

	@Column(name = "his_action")
	private String hisAction;

	@Column(name = "seq_id")
	private Integer seqId;

	@Column(name = "seq_num")
	private Integer seqNum;

	// Copied as a nullable Boolean; null is distinct from false.
	@Column(name = "seq_incognito")
	private Boolean seqIncognito;

	@Column(name = "schema_id")
	private Integer schemaId;

	@Column(name = "asset_id")
	private Integer assetId;

	@Column(name = "group_id")
	private Integer groupId;

	@Column(name = "is_deleted")
	private Boolean isDeleted;

	@Column(name = "last_changed_by")
	private String lastChangedBy;

	// Neither inserted nor updated by JPA; only a value read from the database is visible here.
	@Column(name = "last_changed_on", updatable = false, insertable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	public GlamHisSchemaSequence() {
	}

	public GlamHisSchemaSequence(Long hisId) {
		this.hisId = hisId;
	}

	/**
	 * Liefert die His-Id einer Sequence.
	 *
	 * @return hisId
	 */
	public Long getHisId() {
		return hisId;
	}

	/**
	 * Setzt die His-Id einer Sequence.
	 *
	 * @param hisId
	 */
	public void setHisId(Long hisId) {
		this.hisId = hisId;
	}

	/**
	 * Liefert die eingetragene Action einer Sequence.
	 *
	 * @return hisAction
	 */
	public String getHisAction() {
		return hisAction;
	}

	/**
	 * Setzt die Action einer Sequence.
	 *
	 * @param hisAction
	 */
	public void setHisAction(String hisAction) {
		this.hisAction = hisAction;
	}

	/**
	 * Liefert die Id einer Sequence.
	 *
	 * @return seqId
	 */
	public Integer getSeqId() {
		return seqId;
	}

	/**
	 * Setzt die Id einer Sequence.
	 *
	 * @param seqId
	 */
	public void setSeqId(Integer seqId) {
		this.seqId = seqId;
	}

	/**
	 * Liefert die Nummer einer Sequence.
	 *
	 * @return seqNum
	 */
	public Integer getSeqNum() {
		return seqNum;
	}

	/**
	 * Setzt die Nummer einer Sequence.
	 *
	 * @param seqNum
	 */
	public void setSeqNum(Integer seqNum) {
		this.seqNum = seqNum;
	}

	/**
	 * Liefert die Information, ob eine Sequence inkognito ist.
	 *
	 * @return seqIncognito
	 */
	public Boolean getSeqIncognito() {
		return seqIncognito;
	}

	/**
	 * Setzt die Information, ob eine Sequence inkognito ist.
	 *
	 * @param seqIncognito
	 */
	public void setSeqIncognito(Boolean seqIncognito) {
		this.seqIncognito = seqIncognito;
	}

	/**
	 * Liefert die Schema-Id einer Sequence.
	 *
	 * @return schemaId
	 */
	public Integer getSchemaId() {
		return schemaId;
	}

	/**
	 * Setzt die Schema-Id einer Sequence.
	 *
	 * @param schemaId
	 */
	public void setSchemaId(Integer schemaId) {
		this.schemaId = schemaId;
	}

	/**
	 * Liefert die Asset-Id einer Sequence.
	 *
	 * @return assetId
	 */
	public Integer getAssetId() {
		return assetId;
	}

	/**
	 * Setzt die Asset-Id einer Sequence.
	 *
	 * @param assetId
	 */
	public void setAssetId(Integer assetId) {
		this.assetId = assetId;
	}

	/**
	 * Liefert die Group-Id einer Sequence.
	 *
	 * @return groupId
	 */
	public Integer getGroupId() {
		return groupId;
	}

	/**
	 * Setzt die Group-Id einer Sequence.
	 *
	 * @param groupId
	 */
	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	/**
	 * Liefert die Information, ob eine Sequence gelöscht ist.
	 *
	 * @return isDeleted
	 */
	public Boolean getIsDeleted() {
		return isDeleted;
	}

	/**
	 * Setzt die Information, ob eine Sequence gelöscht ist.
	 *
	 * @param isDeleted
	 */
	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	/**
	 * Liefert den Lastchanger (Benutzerkennzeichen) einer Sequence.
	 *
	 * @return lastChangedBy
	 */
	public String getLastChangedBy() {
		return lastChangedBy;
	}

	/**
	 * Setzt den Lastchanger (Benutzerkennzeichen) einer Sequence.
	 *
	 * @param lastChangedBy
	 */
	public void setLastChangedBy(String lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

	/**
	 * Liefert das Änderungsdatum einer Sequence.
	 *
	 * @return lastChangedOn
	 */
	public Date getLastChangedOn() {
		return lastChangedOn;
	}

	/**
	 * Setzt das Änderungsdatum einer Sequence.
	 *
	 * @param lastChangedOn
	 */
	public void setLastChangedOn(Date lastChangedOn) {
		this.lastChangedOn = lastChangedOn;
	}

	// Depends only on hisId, which must be set by hand; rows without it all hash to 0.
	@Override
	public int hashCode() {
		int hash = 0;
		hash += (hisId != null ? hisId.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are
		// not set
		if (!(object instanceof GlamHisSchemaSequence)) {
			return false;
		}
		GlamHisSchemaSequence other = (GlamHisSchemaSequence) object;
		// Rows with equal hisId are one entity regardless of their other fields, and two null ids
		// also compare equal.
		if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "com.elranix.sog.logic.dbo.GlamHisSchemaSequence[ hisId=" + hisId + " ]";
	}

}
