/*
 * Maps glam_his_schema_asset, a history table holding copies of schema asset rows. The public
 * factories copy a GlamSchemaAsset into a new, unsaved row through fromSchemaAsset with a fixed
 * action text, and deleteRestore chooses between the delete and restore actions from a flag. As
 * with the schema history, his_id is generated on insert and last_changed_on is read-only to JPA.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.SchemaAssetBase;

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
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * History of a schema asset: a copy of the asset row for every change, tagged with the action.
 */
@Entity
@Table(name = "glam_his_schema_asset")
public class GlamHisSchemaAsset implements Serializable {
    /**
     * Fixed at 1; serialization checks this value rather than the field list.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Identity column: null on a factory-built row until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    /**
     * The factories here set only ADDED, UPDATED, DELETED or RESTORED; the setter accepts any
     * string.
     */
    @Column(name = "his_action")
    private String hisAction;
    @Column(name = "asset_id")
    private Integer assetId;
    /**
     * Stored as a bare integer; fromSchemaAsset reads it from the asset's schema reference and
     * leaves it null when that reference is null.
     */
    @Column(name = "schema_id")
    private Integer schemaId;
    @Column(name = "group_id")
    private Integer groupId;
    @Column(name = "schas_name")
    private String schasName;
    @Column(name = "schas_type")
    private Integer schasType;
    @Column(name = "schas_description")
    private String schasDescription;
    @Column(name = "schas_width")
    private Float schasWidth;
    @Column(name = "schas_height")
    private Float schasHeight;
    @Column(name = "schas_x")
    private Float schasX;
    @Column(name = "schas_y")
    private Float schasY;
    /**
     * Stored by constant name, so renaming a constant of SchemaAssetBase.eAssetType stops older
     * rows from loading, while reordering the constants does no harm.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "asset_type")
    private SchemaAssetBase.eAssetType assetType;
    /**
     * Same name-based storage for eEntryType, with the same rule on renaming.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "asset_entry_type")
    private ICommonEnums.eEntryType assetEntryType;
    /**
     * Boxed, so a null in the asset stays null rather than becoming false.
     */
    @Column(name = "asset_is_clearing_device")
    private Boolean isClearingDevice;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * Never written by JPA; the database supplies it, and it appears only on rows read back.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;

    /**
     * Required by JPA to create instances when loading rows.
     */
    public GlamHisSchemaAsset() {
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public Integer getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Integer schemaId) {
        this.schemaId = schemaId;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getSchasName() {
        return schasName;
    }

    public void setSchasName(String schasName) {
        this.schasName = schasName;
    }

    public Integer getSchasType() {
        return schasType;
    }

    public void setSchasType(Integer schasType) {
        this.schasType = schasType;
    }

    public String getSchasDescription() {
        return schasDescription;
    }

    public void setSchasDescription(String schasDescription) {
        this.schasDescription = schasDescription;
    }

    public Float getSchasWidth() {
        return schasWidth;
    }

    public void setSchasWidth(Float schasWidth) {
        this.schasWidth = schasWidth;
    }

    public Float getSchasHeight() {
        return schasHeight;
    }

    public void setSchasHeight(Float schasHeight) {
        this.schasHeight = schasHeight;
    }

    public Float getSchasX() {
        return schasX;
    }

    public void setSchasX(Float schasX) {
        this.schasX = schasX;
    }

    public Float getSchasY() {
        return schasY;
    }

    public void setSchasY(Float schasY) {
        this.schasY = schasY;
    }

    public SchemaAssetBase.eAssetType getAssetType() {
        return assetType;
    }

    public void setAssetType(SchemaAssetBase.eAssetType assetType) {
        this.assetType = assetType;
    }

    public ICommonEnums.eEntryType getAssetEntryType() {
        return assetEntryType;
    }

    public void setAssetEntryType(ICommonEnums.eEntryType assetEntryType) {
        this.assetEntryType = assetEntryType;
    }

    public Boolean getIsClearingDevice() {
        return isClearingDevice;
    }

    public void setIsClearingDevice(Boolean isClearingDevice) {
        this.isClearingDevice = isClearingDevice;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    /**
     * Each factory fixes one action text and delegates to fromSchemaAsset.
     */
    public static GlamHisSchemaAsset added(GlamSchemaAsset asset) {
        return fromSchemaAsset(asset, "ADDED");
    }

    public static GlamHisSchemaAsset updated(GlamSchemaAsset asset) {
        return fromSchemaAsset(asset, "UPDATED");
    }

    public static GlamHisSchemaAsset deleted(GlamSchemaAsset asset) {
        return fromSchemaAsset(asset, "DELETED");
    }

    public static GlamHisSchemaAsset restored(GlamSchemaAsset asset) {
        return fromSchemaAsset(asset, "RESTORED");
    }

    /**
     * DELETED when delete is true, else RESTORED.
     */
    public static GlamHisSchemaAsset deleteRestore(GlamSchemaAsset asset, boolean delete) {
        // Only the action text depends on delete; the copied isDeleted still comes from the asset
        // itself, so it matches the action only if the asset's flag was set beforehand.
        return delete ? deleted(asset) : restored(asset);
    }

    /**
     * An unsaved history row holding the current state of the asset; the id and change time are
     * left to the database.
     */
    private static GlamHisSchemaAsset fromSchemaAsset(GlamSchemaAsset asset, String hisAction) {
        GlamHisSchemaAsset his = new GlamHisSchemaAsset();
        his.setHisAction(hisAction);
        // The asset is dereferenced without a null check, so a null argument throws
        // NullPointerException.
        his.setAssetId(asset.getAssetId());
        // Unlike the other fields, schemaId is read through the asset's schema object: an asset
        // whose schema has id 12 gives schema_id 12, and an asset with no schema gives null
        // instead of failing.
        his.setSchemaId(asset.getSchema() == null ? null : asset.getSchema().getSchemaId());
        his.setGroupId(asset.getGroupId());
        his.setSchasName(asset.getSchasName());
        his.setSchasType(asset.getSchasType());
        his.setSchasDescription(asset.getSchasDescription());
        his.setSchasWidth(asset.getSchasWidth());
        his.setSchasHeight(asset.getSchasHeight());
        his.setSchasX(asset.getSchasX());
        his.setSchasY(asset.getSchasY());
        // Enum values are copied as the same constants and are later written by name.
        his.setAssetType(asset.getAssetType());
        his.setAssetEntryType(asset.getAssetEntryType());
        his.setIsClearingDevice(asset.getIsClearingDevice());
        his.setIsDeleted(asset.getIsDeleted());
        his.setLastChangedBy(asset.getLastChangedBy());
        return his;
    }
}
