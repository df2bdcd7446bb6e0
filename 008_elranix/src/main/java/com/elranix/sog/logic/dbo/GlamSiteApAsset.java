/*
 * Maps one row of glam_site_ap_asset, keyed by the embedded site point and asset ids, as a
 * Hibernate entity. Its stored state is the key, the writable access_point_id and
 * pre_access_point_id columns, the serial, make, model and alt-name strings, and three enum
 * settings. The site, schema asset and access point relations are loaded from those same columns
 * but are never written through them. isClearingDevice combines the asset's own clearing setting
 * with that of its schema asset, and equals and hashCode rest on the key alone.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.sog.logic.api.ICommonEnums;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * An asset of a schema as installed at a site (row of glam_site_ap_asset, keyed by site point and
 * asset): the lock (access point) fitted to it, its serial and make, and its own mode, entry type
 * and clearing device setting. The site, schema asset and access point relations are read-only
 * views of the key and access_point_id columns.
 */
@Entity
@Table(name = "glam_site_ap_asset")
public class GlamSiteApAsset implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The key holds the site point and asset ids. glamSite and glamSchemaAsset read the same
     * columns, so changing the row's site or asset means changing this key, not the relations.
     */
    @EmbeddedId
    protected GlamSiteApAssetPK glamSiteApAssetPK;
    /**
     * The only writable mapping of access_point_id: to fit another lock, set this id, because
     * setGlamAccessPoint alone changes nothing in the row.
     */
    @Column(name = "access_point_id")
    private String accessPointId;
    /**
     * Stored and returned as given; nothing in this class reads it.
     */
    @Column(name = "pre_access_point_id")
    private String preAccessPointId;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * Hibernate never writes this column and there is no setter, so the value is only what the
     * loaded row holds.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;
    /**
     * A Boolean, so a row may hold null here; getIsDeleted returns it unchanged.
     */
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "ap_asset_serial")
    private String apAssetSerial;
    @Column(name = "ap_asset_serial_alt")
    private String apAssetSerialAlt;
    @Column(name = "ap_asset_make")
    private String apAssetMake;
    @Column(name = "ap_asset_model")
    private String apAssetModel;
    @Column(name = "ap_asset_alt_name")
    private String apAssetAltName;
    /**
     * These three enums are stored by constant name, so renaming a constant makes existing rows
     * fail to load, while adding or reordering constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "ap_mode")
    private ICommonEnums.eSiteorAssetMode apMode;
    @Enumerated(EnumType.STRING)
    @Column(name = "ap_entry_type")
    private ICommonEnums.eApEntryType apEntryType;
    @Enumerated(EnumType.STRING)
    @Column(name = "ap_clearing_device")
    private ICommonEnums.eClearingDevice apClearingDevice;
    /**
     * optional = false: Hibernate expects a site for every row, and with insertable and updatable
     * turned off the link follows the key column only.
     */
    @JoinColumn(name = "site_point_id", referencedColumnName = "site_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamSite glamSite;
    @JoinColumn(name = "asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamSchemaAsset glamSchemaAsset;
    /**
     * NotFound IGNORE: when access_point_id is null or names no access point row, the relation
     * loads as null instead of failing, so getGlamAccessPoint may return null even when
     * getAccessPointId does not.
     */
    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAccessPoint glamAccessPoint;

    public GlamSiteApAsset() {
    }

    public GlamSiteApAsset(GlamSiteApAssetPK glamSiteApAssetPK) {
        this.glamSiteApAssetPK = glamSiteApAssetPK;
    }

    public GlamSiteApAssetPK getGlamSiteApAssetPK() {
        return glamSiteApAssetPK;
    }

    public void setGlamSiteApAssetPK(GlamSiteApAssetPK glamSiteApAssetPK) {
        this.glamSiteApAssetPK = glamSiteApAssetPK;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getPreAccessPointId() {
        return preAccessPointId;
    }

    public void setPreAccessPointId(String preAccessPointId) {
        this.preAccessPointId = preAccessPointId;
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

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getApAssetSerial() {
        return apAssetSerial;
    }

    public void setApAssetSerial(String apAssetSerial) {
        this.apAssetSerial = apAssetSerial;
    }

    public String getApAssetSerialAlt() {
        return apAssetSerialAlt;
    }

    public void setApAssetSerialAlt(String apAssetSerialAlt) {
        this.apAssetSerialAlt = apAssetSerialAlt;
    }

    public String getApAssetMake() {
        return apAssetMake;
    }

    public void setApAssetMake(String apAssetMake) {
        this.apAssetMake = apAssetMake;
    }

    public String getApAssetModel() {
        return apAssetModel;
    }

    public void setApAssetModel(String apAssetModel) {
        this.apAssetModel = apAssetModel;
    }

    public String getApAssetAltName() {
        return apAssetAltName;
    }

    public void setApAssetAltName(String apAssetAltName) {
        this.apAssetAltName = apAssetAltName;
    }

    public ICommonEnums.eSiteorAssetMode getApMode() {
        return apMode;
    }

    public void setApMode(ICommonEnums.eSiteorAssetMode apMode) {
        this.apMode = apMode;
    }

    public ICommonEnums.eApEntryType getApEntryType() {
        return apEntryType;
    }

    public void setApEntryType(ICommonEnums.eApEntryType apEntryType) {
        this.apEntryType = apEntryType;
    }

    public ICommonEnums.eClearingDevice getApClearingDevice() {
        return apClearingDevice;
    }

    public void setApClearingDevice(ICommonEnums.eClearingDevice apClearingDevice) {
        this.apClearingDevice = apClearingDevice;
    }

    public GlamSite getGlamSite() {
        return glamSite;
    }

    public void setGlamSite(GlamSite glamSite) {
        this.glamSite = glamSite;
    }

    public GlamSchemaAsset getGlamSchemaAsset() {
        return glamSchemaAsset;
    }

    public void setGlamSchemaAsset(GlamSchemaAsset glamSchemaAsset) {
        this.glamSchemaAsset = glamSchemaAsset;
    }

    public GlamAccessPoint getGlamAccessPoint() {
        return glamAccessPoint;
    }

    public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
        this.glamAccessPoint = glamAccessPoint;
    }

    /**
     * Whether this asset clears the site: YES and NO decide here; INHERIT (or no setting) takes
     * the value of the schema asset.
     */
    public boolean isClearingDevice() {
        // YES and NO are final whatever the schema asset says; for example, NO with a schema asset
        // marked as clearing still returns false.
        if (apClearingDevice == ICommonEnums.eClearingDevice.YES) {
            return true;
        }
        if (apClearingDevice == ICommonEnums.eClearingDevice.NO) {
            return false;
        }
        // Any other value, null included, falls back to the schema asset; with no schema asset
        // loaded the answer is false.
        return glamSchemaAsset != null && glamSchemaAsset.getIsClearingDevice();
    }

    @Override
    public int hashCode() {
        // Delegates to the embedded key: an instance without a key hashes to 0, and otherwise
        // GlamSiteApAssetPK's hashCode decides.
        return glamSiteApAssetPK != null ? glamSiteApAssetPK.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlamSiteApAsset)) {
            return false;
        }
        GlamSiteApAsset other = (GlamSiteApAsset) object;
        // Equal when both keys are null or GlamSiteApAssetPK.equals accepts them; the other
        // columns and the relations play no part.
        return glamSiteApAssetPK == null ? other.glamSiteApAssetPK == null : glamSiteApAssetPK.equals(other.glamSiteApAssetPK);
    }

    @Override
    public String toString() {
        // Prints only the key, not the related site, schema asset or access point.
        return "com.elranix.sog.logic.dbo.GlamSiteApAsset[ glamSiteApAssetPK=" + glamSiteApAssetPK + " ]";
    }
}
