/*
 * JPA entity for the glam_his_site_ap_asset table, where each row is a history snapshot of a
 * GlamSiteApAsset plus a label for what happened to it. Each static factory first copies the
 * source's columns through fromSiteApAsset, then stamps hisAction, so a record is ready to persist
 * once a factory returns. The database assigns hisId on insert. JPA never writes lastChangedOn, so
 * that value only appears when a row is read back. Equality and hashing use hisId alone.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.ICommonEnums;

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

@Entity
@Table(name = "glam_his_site_ap_asset")
@XmlRootElement
@NamedQueries({
    // Returns every history row, with no filter or ordering, so callers must narrow or sort the
    // result themselves.
    @NamedQuery(name = "GlamHisSiteApAsset.findAll", query = "SELECT g FROM GlamHisSiteApAsset g")})
public class GlamHisSiteApAsset implements Serializable {

    private static final long serialVersionUID = 1L;

    // Null until the record is persisted, because the IDENTITY strategy lets the database generate
    // the key during the insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;

    // Holds one of the labels set by the factories: ADDED, UPDATED, DELETED, RESTORED or
    // MODE_CHANGED. Records built by fromSiteApAsset alone leave it null.
    @Column(name = "his_action")
    private String hisAction;

    // This and assetId come from the source row's composite key, not from plain columns of the
    // source.
    @Column(name = "site_point_id")
    private String sitePointId;

    @Column(name = "asset_id")
    private Integer assetId;

    @Column(name = "access_point_id")
    private String accessPointId;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    // Excluded from both INSERT and UPDATE, so calling setLastChangedOn never reaches the table.
    // The stored value must come from the database side.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    @Column(name = "is_deleted")
    private Boolean isDeleted;

    @Column(name = "ap_asset_serial")
    private String apAssetSerial;

    @Column(name = "ap_asset_make")
    private String apAssetMake;

    @Column(name = "ap_asset_model")
    private String apAssetModel;

    @Column(name = "pre_access_point_id")
    private String preAccessPointId;

    @Column(name = "ap_asset_alt_name")
    private String apAssetAltName;

    // Stored as the enum constant's name, so renaming a constant in ICommonEnums leaves existing
    // rows unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "ap_mode")
    private ICommonEnums.eSiteorAssetMode apMode;

    @Enumerated(EnumType.STRING)
    @Column(name = "ap_entry_type")
    private ICommonEnums.eApEntryType apEntryType;

    public GlamHisSiteApAsset() {
    }

    // Sets only the key and leaves every other column null. This makes the object usable for
    // id-based equality and lookups.
    public GlamHisSiteApAsset(Long hisId) {
        this.hisId = hisId;
    }

    public Long getHisId() {
        return this.hisId;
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

    public String getSitePointId() {
        return sitePointId;
    }

    public void setSitePointId(String sitePointId) {
        this.sitePointId = sitePointId;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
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

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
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

    public String getPreAccessPointId() {
        return preAccessPointId;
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

    public void setPreAccessPointId(String preAccessPointId) {
        this.preAccessPointId = preAccessPointId;
    }

    // Snapshot labelled ADDED. The editor is whatever lastChangedBy the source row currently
    // holds.
    @XmlTransient
    public static GlamHisSiteApAsset added (GlamSiteApAsset siteApAsset)
    {
        GlamHisSiteApAsset hisApAsset = GlamHisSiteApAsset.fromSiteApAsset(siteApAsset);
        hisApAsset.setHisAction("ADDED");
        return hisApAsset;
    }
    
    @XmlTransient
    public static GlamHisSiteApAsset updated (GlamSiteApAsset siteApAsset)
    {
        GlamHisSiteApAsset hisApAsset =  GlamHisSiteApAsset.fromSiteApAsset(siteApAsset);
        hisApAsset.setHisAction("UPDATED");
        return hisApAsset;
    }
    
    // The explicit lastChangedBy is applied after fromSiteApAsset has copied the source's editor,
    // so the caller's value wins. Passing null stores a null editor even if the source has one.
    @XmlTransient
    public static GlamHisSiteApAsset deleted (GlamSiteApAsset siteApAsset, String lastChangedBy)
    {
        GlamHisSiteApAsset hisApAsset = GlamHisSiteApAsset.fromSiteApAsset(siteApAsset);
        hisApAsset.setLastChangedBy(lastChangedBy);
        hisApAsset.setHisAction("DELETED");
        return hisApAsset;
    }
    
    // Deletion recorded under the last editor held on the row itself.
    @XmlTransient
    public static GlamHisSiteApAsset deleted (GlamSiteApAsset siteApAsset)
    {
        return deleted(siteApAsset, siteApAsset.getLastChangedBy());
    }

    @XmlTransient
    public static GlamHisSiteApAsset restored (GlamSiteApAsset siteApAsset)
    {
        GlamHisSiteApAsset hisApAsset = GlamHisSiteApAsset.fromSiteApAsset(siteApAsset);
        hisApAsset.setHisAction("RESTORED");
        return hisApAsset;
    }
    
    @XmlTransient
    public static GlamHisSiteApAsset modeChanged(GlamSiteApAsset siteApAsset) {
        GlamHisSiteApAsset hisApAsset = GlamHisSiteApAsset.fromSiteApAsset(siteApAsset);
        hisApAsset.setHisAction("MODE_CHANGED");
        return hisApAsset;
    }
    
    // Copies every column except hisId, hisAction and lastChangedOn. Both siteApAsset and its
    // getGlamSiteApAssetPK() must be non-null, or a NullPointerException is thrown before anything
    // is returned. The new object is detached and not yet persisted.
    @XmlTransient
    public static GlamHisSiteApAsset fromSiteApAsset (GlamSiteApAsset siteApAsset)
    {
        GlamHisSiteApAsset hisSiteApAsset = new GlamHisSiteApAsset();
        hisSiteApAsset.setAccessPointId(siteApAsset.getAccessPointId());
        hisSiteApAsset.setAssetId(siteApAsset.getGlamSiteApAssetPK().getAssetId());
        hisSiteApAsset.setSitePointId(siteApAsset.getGlamSiteApAssetPK().getSitePointId());
        hisSiteApAsset.setIsDeleted(siteApAsset.getIsDeleted());
        hisSiteApAsset.setLastChangedBy(siteApAsset.getLastChangedBy());
        hisSiteApAsset.setApAssetSerial(siteApAsset.getApAssetSerial());
        hisSiteApAsset.setApAssetMake(siteApAsset.getApAssetMake());
        hisSiteApAsset.setApAssetModel(siteApAsset.getApAssetModel());
        hisSiteApAsset.setPreAccessPointId(siteApAsset.getPreAccessPointId());
        hisSiteApAsset.setApAssetAltName(siteApAsset.getApAssetAltName());
        hisSiteApAsset.setApMode(siteApAsset.getApMode());
        hisSiteApAsset.setApEntryType(siteApAsset.getApEntryType());
        return hisSiteApAsset;
    }
    
    
    // Uses hisId only, so every unsaved record hashes to 0. A record's hash changes once the
    // database assigns its id, which matters if it already sits in a HashSet.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (this.hisId != null ? this.hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisSiteApAsset)) {
            return false;
        }
        GlamHisSiteApAsset other = (GlamHisSiteApAsset) object;
        // Two records are equal when both ids are null or both ids are equal. For example, two
        // unsaved snapshots of different assets compare equal, while ids 5 and 5 match and ids 5
        // and 6 do not.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the key, so an unsaved record prints as hisId=null.
        return "com.elranix.sog.logic.dbo.GlamHisSiteApAsset[ hisId=" + this.hisId + " ]";
    }
    
}
