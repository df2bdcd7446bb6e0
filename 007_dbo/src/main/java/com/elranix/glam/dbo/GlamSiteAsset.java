/*
 * Maps the glam_site_asset link table, tying one site to one asset through the embedded
 * GlamSiteAssetPK, plus who last changed the row and when. Both relations reuse key columns
 * without writing them and, through Hibernate's NotFound IGNORE, load as null instead of failing
 * when the referenced row is absent. No equals or hashCode is defined, so instances compare by
 * object identity.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_site_asset")

public class GlamSiteAsset implements Serializable {
 
    private static final long serialVersionUID = 20170327L;

    @EmbeddedId
    protected GlamSiteAssetPK primaryKey;

    /**
     * Null until a caller sets it; written on insert and update like an ordinary column.
     */
    @Column(name = "last_changed_by")
    private String lastChangedBy = null;

    /**
     * This entity never writes the column; the value comes from what the database stores, and
     * setLastChangedOn changes only the in-memory copy.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    
    @JoinColumn(name = "asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action=NotFoundAction.IGNORE)
    private GlamAsset glamAsset;
    
    /**
     * OnDelete CASCADE makes Hibernate's generated schema put ON DELETE CASCADE on this foreign
     * key, so the database removes the asset links when their site row is deleted.
     */
    @JoinColumn(name = "site_id", referencedColumnName = "site_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action=NotFoundAction.IGNORE)
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    private GlamSite glamSite;
    
    public GlamSiteAssetPK getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(GlamSiteAssetPK primaryKey) {
        this.primaryKey = primaryKey;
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
    
    public GlamAsset getGlamAsset() {
        return glamAsset;
    }

    public void setGlamAsset(GlamAsset glamAsset) {
        this.glamAsset = glamAsset;
    }

    public GlamSite getGlamSite() {
        return glamSite;
    }

    public void setGlamSite(GlamSite glamSite) {
        this.glamSite = glamSite;
    }
}
