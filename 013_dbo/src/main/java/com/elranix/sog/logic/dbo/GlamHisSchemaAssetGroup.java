package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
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
 * Entität AssetGroup zum Speichern der History in der DB.
 *
 * Die Klasse besteht aus den Attributen und Methoden zum Verwalten eines
 * Asset-Group-Objektes.
 *
 */
@Entity
@Table(name = "glam_his_schema_asset_group")
@XmlRootElement
@NamedQueries({ @NamedQuery(name = "GlamHisSchemaAssetGroup.findAll", query = "SELECT g FROM GlamHisSchemaAssetGroup g") })
public class GlamHisSchemaAssetGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	// The database assigns this key on insert through an identity column, so it stays null until
	// the row is persisted and flushed; the factory methods below never set it.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	@Column(name = "his_id")
	private Long hisId;

	// Holds one of the literals written by the factory methods below: "ADDED", "UPDATED",
	// "DELETED" or "RESTORED".
	@Column(name = "his_action")
	private String hisAction;

	@Column(name = "group_id")
	private Integer groupId;

	@Column(name = "group_name")
	private String groupName;

	@Column(name = "group_abbreviation")
	private String groupAbbreviation;

	@Column(name = "group_enter_name")
	private String groupEnterName;

	@Column(name = "group_exit_name")
	private String groupExitName;

	// Stores only the id of the enter asset, not a relation, so history rows stay readable after
	// the asset itself changes or is removed.
	@Column(name = "asset_enter_id")
	private Integer assetEnterId;

	@Column(name = "asset_exit_id")
	private Integer assetExitId;

	@Column(name = "is_deleted")
	private Boolean isDeleted;

	@Column(name = "last_changed_by")
	private String lastChangedBy;

	// Mapped read-only: JPA never writes this column, so its value comes from the database side
	// and is only visible after the entity is reloaded; setting it in Java changes nothing stored.
	@Column(name = "last_changed_on", updatable = false, insertable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	public GlamHisSchemaAssetGroup() {
	}

	public GlamHisSchemaAssetGroup(Long hisId) {
		this.hisId = hisId;
	}

	/**
	 * Liefert die His-Id eines AssetGroup.
	 *
	 * @return hisId
	 */
	public Long getHisId() {
		return hisId;
	}

	/**
	 * Setzt die His-Id eines AssetGroup.
	 *
	 * @param hisId
	 */
	public void setHisId(Long hisId) {
		this.hisId = hisId;
	}

	/**
	 * Liefert die eingetragene Action eines AssetGroup.
	 *
	 * @return hisAction
	 */
	public String getHisAction() {
		return hisAction;
	}

	/**
	 * Setzt die Action eines AssetGroup.
	 *
	 * @param hisAction
	 */
	public void setHisAction(String hisAction) {
		this.hisAction = hisAction;
	}

	/**
	 * Liefert die Group-Id eines AssetGroup.
	 *
	 * @return groupId
	 */
	public Integer getGroupId() {
		return groupId;
	}

	/**
	 * Setzt die Group-Id eines AssetGroup.
	 *
	 * @param groupId
	 */
	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	/**
	 * Liefert den Gruppennamen eines AssetGroup.
	 *
	 * @return groupName
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * Setzt die Gruppennamens eines AssetGroup.
	 *
	 * @param groupName
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Liefert das Gruppenkürzel eines AssetGroup.
	 *
	 * @return groupAbbreviation
	 */
	public String getGroupAbbreviation() {
		return groupAbbreviation;
	}

	/**
	 * Setzt das Gruppenkürzel eines AssetGroup.
	 *
	 * @param groupAbbreviation
	 */
	public void setGroupAbbreviation(String groupAbbreviation) {
		this.groupAbbreviation = groupAbbreviation;
	}

	/**
	 * Liefert den Gruppennamen in einem neuen Asset eines AssetGroup.
	 *
	 * @return groupEnterName
	 */
	public String getGroupEnterName() {
		return groupEnterName;
	}

	/**
	 * Setzt den Gruppennamen in einem neuen Asset eines AssetGroup.
	 *
	 * @param groupEnterName
	 */
	public void setGroupEnterName(String groupEnterName) {
		this.groupEnterName = groupEnterName;
	}

	/**
	 * Liefert den Gruppennamen in einem Exit Asset eines AssetGroup.
	 *
	 * @return groupExitName
	 */
	public String getGroupExitName() {
		return groupExitName;
	}

	/**
	 * Setzt den Gruppennamen in einem Exit Asset eines AssetGroup.
	 *
	 * @param groupExitName
	 */
	public void setGroupExitName(String groupExitName) {
		this.groupExitName = groupExitName;
	}

	/**
	 * Liefert die Id des neuen Asset eines AssetGroup.
	 *
	 * @return assetEnterId
	 */
	public Integer getAssetEnterId() {
		return assetEnterId;
	}

	/**
	 * Setzt die Id des neuen Asset eines AssetGroup.
	 *
	 * @param assetEnterId
	 */
	public void setAssetEnterId(Integer assetEnterId) {
		this.assetEnterId = assetEnterId;
	}

	/**
	 * Liefert die Id des Exit Asset eines AssetGroup.
	 *
	 * @return assetExitId
	 */
	public Integer getAssetExitId() {
		return assetExitId;
	}

	/**
	 * Setzt die Id des Exit Asset eines AssetGroup.
	 *
	 * @param assetExitId
	 */
	public void setAssetExitId(Integer assetExitId) {
		this.assetExitId = assetExitId;
	}

	/**
	 * Liefert die Angabe, ob ein AssetGroup gelöscht ist.
	 *
	 * @return isDeleted
	 */
	public Boolean getIsDeleted() {
		return isDeleted;
	}

	/**
	 * Setzt die Angabe, ob ein AssetGroup gelöscht ist.
	 *
	 * @param isDeleted
	 */
	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	/**
	 * Liefert den Lastchanger (Benutzerkennzeichen) eines AssetGroup.
	 *
	 * @return lastChangedBy
	 */
	public String getLastChangedBy() {
		return lastChangedBy;
	}

	/**
	 * Setzt den Lastchanger (Benutzerkennzeichen) eines AssetGroup.
	 *
	 * @param lastChangedBy
	 */
	public void setLastChangedBy(String lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

	/**
	 * Liefert das Änderungsdatum eines AssetGroup.
	 *
	 * @return lastChangedOn
	 */
	public Date getLastChangedOn() {
		return lastChangedOn;
	}

	/**
	 * Setzt das Änderungsdatum eines AssetGroup.
	 *
	 * @param lastChangedOn
	 */
	public void setLastChangedOn(Date lastChangedOn) {
		this.lastChangedOn = lastChangedOn;
	}

	// Builds an unsaved history row from the current state of the live group, tagged "ADDED"; the
	// caller must persist it.
	@XmlTransient
	public static GlamHisSchemaAssetGroup added(GlamSchemaAssetGroup asset) {
		GlamHisSchemaAssetGroup hisAsset = GlamHisSchemaAssetGroup.fromSchemaAssetGroup(asset);
		hisAsset.setHisAction("ADDED");
		return hisAsset;
	}

	@XmlTransient
	public static GlamHisSchemaAssetGroup updated(GlamSchemaAssetGroup asset) {
		GlamHisSchemaAssetGroup hisAsset = GlamHisSchemaAssetGroup.fromSchemaAssetGroup(asset);
		hisAsset.setHisAction("UPDATED");
		return hisAsset;
	}

	@XmlTransient
	public static GlamHisSchemaAssetGroup deleted(GlamSchemaAssetGroup asset) {
		GlamHisSchemaAssetGroup hisAsset = GlamHisSchemaAssetGroup.fromSchemaAssetGroup(asset);
		hisAsset.setHisAction("DELETED");
		return hisAsset;
	}

	@XmlTransient
	public static GlamHisSchemaAssetGroup restored(GlamSchemaAssetGroup asset) {
		GlamHisSchemaAssetGroup hisAsset = GlamHisSchemaAssetGroup.fromSchemaAssetGroup(asset);
		hisAsset.setHisAction("RESTORED");
		return hisAsset;
	}

	// Picks "DELETED" when delete is true and "RESTORED" otherwise, the same result as calling
	// deleted or restored directly.
	@XmlTransient
	public static GlamHisSchemaAssetGroup deleteRestore(GlamSchemaAssetGroup asset, boolean delete) {
		GlamHisSchemaAssetGroup hisAsset = GlamHisSchemaAssetGroup.fromSchemaAssetGroup(asset);
		if (delete)
			hisAsset.setHisAction("DELETED");
		else
			hisAsset.setHisAction("RESTORED");

		return hisAsset;
	}

	// Copies the live group field by field; a null enter or exit asset yields a null id instead of
	// an exception, but a null group itself throws a NullPointerException. The history id, action
	// and change date are left unset.
	@XmlTransient
	public static GlamHisSchemaAssetGroup fromSchemaAssetGroup(GlamSchemaAssetGroup asset) {

		GlamHisSchemaAssetGroup hisAsset = new GlamHisSchemaAssetGroup();

		hisAsset.setAssetEnterId(asset.getAssetEnter() == null ? null : asset.getAssetEnter().getAssetId());
		hisAsset.setAssetExitId(asset.getAssetExit() == null ? null : asset.getAssetExit().getAssetId());
		hisAsset.setGroupAbbreviation(asset.getGroupAbbreviation());
		hisAsset.setGroupEnterName(asset.getGroupEnterName());
		hisAsset.setGroupExitName(asset.getGroupExitName());
		hisAsset.setGroupId(asset.getGroupId());
		hisAsset.setGroupName(asset.getGroupName());
		hisAsset.setIsDeleted(asset.getIsDeleted());
		hisAsset.setLastChangedBy(asset.getLastChangedBy());

		return hisAsset;
	}

	// Based only on hisId, so all unsaved rows share hash 0 and the hash of a row changes once the
	// database assigns its key.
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
		if (!(object instanceof GlamHisSchemaAssetGroup)) {
			return false;
		}
		GlamHisSchemaAssetGroup other = (GlamHisSchemaAssetGroup) object;
		// Two rows with null hisId count as equal, so unsaved history rows collapse into one entry
		// in a Set or Map.
		if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "com.elranix.sog.logic.dbo.GlamHisSchemaAssetGroup[ hisId=" + hisId + " ]";
	}

}
