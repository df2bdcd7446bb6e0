package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.Operation;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * History row for an operation, holding one snapshot of a live operation and the action that
 * produced it.
 */
@Entity
@Table(name = "glam_his_schema_operation_logic")
@XmlRootElement
@NamedQueries({ @NamedQuery(name = "GlamHisSchemaOperationLogic.findAll", query = "SELECT g FROM GlamHisSchemaOperationLogic g") })
public class GlamHisSchemaOperationLogic implements Serializable {

	private static final long serialVersionUID = 1L;

	// Identity key filled by the database on insert, so it is null before the row is persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	@Column(name = "his_id")
	private Long hisId;

	@Column(name = "his_action")
	private String hisAction;

	@Column(name = "operation_id")
	private Integer operationId;

	// Stored as the enum constant name, so renaming a constant of Operation.eOperationType makes
	// existing rows unreadable.
	@Enumerated(EnumType.STRING)
	@Column(name = "operation_type")
	private Operation.eOperationType operationType;

	// Only the parent's id is kept; it is null for an operation without a parent.
	@Column(name = "parent_operation_id")
	private Integer parentOperationId;

	@Column(name = "last_changed_by")
	private String lastChangedBy;

	// Read-only mapping: the database supplies the value and JPA never writes it.
	@Column(name = "last_changed_on", updatable = false, insertable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	@Column(name = "is_deleted")
	private Boolean isDeleted;

	@Column(name = "asset_id")
	private Integer assetId;

	public GlamHisSchemaOperationLogic() {
	}

	public GlamHisSchemaOperationLogic(Long hisId) {
		this.hisId = hisId;
	}

	/**
	 * Liefert die His-Id einer Operation.
	 *
	 * @return hisId
	 */
	public Long getHisId() {
		return hisId;
	}

	/**
	 * Setzt die HIs-Id einer Operation.
	 *
	 * @param hisId
	 */
	public void setHisId(Long hisId) {
		this.hisId = hisId;
	}

	/**
	 * Liefert die eingetragene Action einer Operation.
	 *
	 * @return hisAction
	 */
	public String getHisAction() {
		return hisAction;
	}

	/**
	 * Setzt die Action einer Operation.
	 *
	 * @param hisAction
	 */
	public void setHisAction(String hisAction) {
		this.hisAction = hisAction;
	}

	/**
	 * Liefert die Id einer Operation.
	 *
	 * @return operationId
	 */
	public Integer getOperationId() {
		return operationId;
	}

	/**
	 * Setzt die Id einer Operation.
	 *
	 * @param operationId
	 */
	public void setOperationId(Integer operationId) {
		this.operationId = operationId;
	}

	/**
	 * Liefert den OperationType einer Operation.
	 *
	 * @return operationType
	 */
	public Operation.eOperationType getOperationType() {
		return operationType;
	}

	/**
	 * Setzt den OperationType einer Operation.
	 *
	 * @param operationType
	 */
	public void setOperationType(Operation.eOperationType operationType) {
		this.operationType = operationType;
	}

	/**
	 * Liefert die Id der Elternoperation einer Operation.
	 *
	 * @return parentOperationId
	 */
	public Integer getParentOperationId() {
		return parentOperationId;
	}

	/**
	 * Setzt die Id der Elternoperation einer Operation.
	 *
	 * @param parentOperationId
	 */
	public void setParentOperationId(Integer parentOperationId) {
		this.parentOperationId = parentOperationId;
	}

	/**
	 * Liefert den Lastchanger (Benutzerkennzeichen) einer Operation.
	 *
	 * @return lastChangedBy
	 */
	public String getLastChangedBy() {
		return lastChangedBy;
	}

	/**
	 * Setzt den Lastchanger (Benutzerkennzeichen) einer Operation.
	 *
	 * @param lastChangedBy
	 */
	public void setLastChangedBy(String lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

	/**
	 * Liefert das Änderungsdatum einer Operation.
	 *
	 * @return lastChangedOn
	 */
	public Date getLastChangedOn() {
		return lastChangedOn;
	}

	/**
	 * Setzt das Änderungsdatum einer Operation.
	 *
	 * @param lastChangedOn
	 */
	public void setLastChangedOn(Date lastChangedOn) {
		this.lastChangedOn = lastChangedOn;
	}

	/**
	 * Liefert die Information, ob die Operation gelöscht ist.
	 *
	 * @return isDeleted
	 */
	public Boolean getIsDeleted() {
		return isDeleted;
	}

	/**
	 * Setzt die Information, ob die Operation gelöscht ist.
	 *
	 * @param isDeleted
	 */
	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public Integer getAssetId() {
		return assetId;
	}

	// Snapshot of the live operation tagged "ADDED", returned unsaved.
	@XmlTransient
	public static GlamHisSchemaOperationLogic added(GlamSchemaOperationLogic logic) {
		GlamHisSchemaOperationLogic hisLogic = GlamHisSchemaOperationLogic.fromOperationLogic(logic);
		hisLogic.setHisAction("ADDED");
		return hisLogic;
	}

	@XmlTransient
	public static GlamHisSchemaOperationLogic updated(GlamSchemaOperationLogic logic) {
		GlamHisSchemaOperationLogic hisLogic = GlamHisSchemaOperationLogic.fromOperationLogic(logic);
		hisLogic.setHisAction("UPDATED");
		return hisLogic;
	}

	@XmlTransient
	public static GlamHisSchemaOperationLogic deleted(GlamSchemaOperationLogic logic) {
		GlamHisSchemaOperationLogic hisLogic = GlamHisSchemaOperationLogic.fromOperationLogic(logic);
		hisLogic.setHisAction("DELETED");
		return hisLogic;
	}

	@XmlTransient
	public static GlamHisSchemaOperationLogic restored(GlamSchemaOperationLogic logic) {
		GlamHisSchemaOperationLogic hisLogic = GlamHisSchemaOperationLogic.fromOperationLogic(logic);
		hisLogic.setHisAction("RESTORED");
		return hisLogic;
	}

	// "DELETED" when delete is true, otherwise "RESTORED".
	@XmlTransient
	public static GlamHisSchemaOperationLogic deleteRestor(GlamSchemaOperationLogic logic, boolean delete) {
		GlamHisSchemaOperationLogic hisLogic = GlamHisSchemaOperationLogic.fromOperationLogic(logic);
		if (delete)
			hisLogic.setHisAction("DELETED");
		else
			hisLogic.setHisAction("RESTORED");

		return hisLogic;
	}

	// A missing asset or parent operation gives a null id, but a null logic argument throws a
	// NullPointerException. hisId, hisAction and lastChangedOn are not set.
	@XmlTransient
	public static GlamHisSchemaOperationLogic fromOperationLogic(GlamSchemaOperationLogic logic) {

		GlamHisSchemaOperationLogic hisLogic = new GlamHisSchemaOperationLogic();

		hisLogic.setAssetId(logic.getAsset() == null ? null : logic.getAsset().getAssetId());
		hisLogic.setIsDeleted(logic.getIsDeleted());
		hisLogic.setLastChangedBy(logic.getLastChangedBy());
		hisLogic.setOperationId(logic.getOperationId());
		hisLogic.setOperationType(logic.getOperationType());
		hisLogic.setParentOperationId(logic.getParentOperation() == null ? null : logic.getParentOperation().getOperationId());

		return hisLogic;
	}

	public void setAssetId(Integer assetId) {
		this.assetId = assetId;

	}

	// Only hisId counts, so every unsaved instance hashes to 0.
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
		if (!(object instanceof GlamHisSchemaOperationLogic)) {
			return false;
		}
		GlamHisSchemaOperationLogic other = (GlamHisSchemaOperationLogic) object;
		// Two instances with null hisId compare equal.
		if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "com.elranix.sog.logic.dbo.GlamHisSchemaOperationLogic[ hisId=" + hisId + " ]";
	}

}
