/*
 * Maps one row of glam_schema_asset_feature, which links a schema asset to a logic feature. The
 * foreign keys are written only through the plain schemaAssetId and featureId fields. The two
 * ManyToOne relations over the same columns are read-only, so callers must keep ids and objects in
 * step. Identity rests on the generated safId alone.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

/**
 * <pre>
 * This table fuses the relation between assets and features. It
 * describes which feature lays over which asset.
 * </pre>
 */
@Entity
@Table(name = "glam_schema_asset_feature")
public class GlamSchemaAssetFeature implements Serializable, IFeatureContainer {

    /**
     * The database assigns this on insert, so it stays null until the row is persisted; equals and
     * hashCode use only this value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "saf_id")
    private Integer safId;

    /**
     * Setting this id is what writes the column; changing glamSchemaAsset alone does not change
     * the stored link.
     */
    @Column(name = "schema_asset_id")
    private Integer schemaAssetId;
    @Column(name = "feature_id")
    private Integer featureId;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    // This column is read from database only.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;

    // The FK columns are written through the plain id fields above; these relations are read-only.
    @JoinColumn(name = "schema_asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamSchemaAsset glamSchemaAsset;
    /**
     * Like the asset relation, this is neither insertable nor updatable, so setGlamLogicFeature
     * only changes the in-memory object while featureId decides what is stored.
     */
    @JoinColumn(name = "feature_id", referencedColumnName = "feature_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamLogicFeature glamLogicFeature;

    public GlamSchemaAssetFeature() {
    }

    public Integer getSafId() {
        return safId;
    }

    public void setSafId(Integer safId) {
        this.safId = safId;
    }

    public Integer getSchemaAssetId() {
        return schemaAssetId;
    }

    public void setSchemaAssetId(Integer schemaAssetId) {
        this.schemaAssetId = schemaAssetId;
    }

    public Integer getFeatureId() {
        return featureId;
    }

    public void setFeatureId(Integer featureId) {
        this.featureId = featureId;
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
     * Only alters the loaded value; the column is mapped as neither insertable nor updatable, so
     * this value is never written back.
     */
    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public GlamSchemaAsset getGlamSchemaAsset() {
        return glamSchemaAsset;
    }

    public void setGlamSchemaAsset(GlamSchemaAsset glamSchemaAsset) {
        this.glamSchemaAsset = glamSchemaAsset;
    }

    /**
     * Returns the same object as getGlamLogicFeature to meet the IFeatureContainer contract;
     * XmlTransient keeps it out of XML binding.
     */
    @Transient
    @XmlTransient
    @Override
    public GlamLogicFeature getLogicFeature() {
        return glamLogicFeature;
    }

    public GlamLogicFeature getGlamLogicFeature() {
        return glamLogicFeature;
    }

    public void setGlamLogicFeature(GlamLogicFeature glamLogicFeature) {
        this.glamLogicFeature = glamLogicFeature;
    }

    @Override
    public int hashCode() {
        // Seeded with 7 and mixed with 97: safId 5 gives 97*7+5 = 684, and a null safId gives 679,
        // so all unsaved rows share one bucket.
        int hash = 7;
        hash = 97 * hash + (this.safId != null ? this.safId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals an instance of this
        // class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GlamSchemaAssetFeature other = (GlamSchemaAssetFeature) obj;
        // The != compares Integer references first; when they differ, equals decides by value, so
        // safId 128 held in two separate objects still matches.
        if (this.safId != other.safId && (this.safId == null || !this.safId.equals(other.safId))) {
            return false;
        }
        return true;
    }
}
