/*
 * Maps glam_asset_log rows, each keyed by an access-point log id and linking that log entry to one
 * asset. The asset_id column is written through assetId. glamAsset and log read asset_id and the
 * key column back as read-only joins that load as null when the target row is missing.
 */
package com.elranix.glam.dbo;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_asset_log")

public class GlamAssetLog {
    
    private static final long serialVersionUID = 1L;

    
    /**
     * The key has no generator, so it must be set before the entity is persisted.
     */
    @Id    
    @Basic(optional = false)
    @Column(name = "access_point_log_id")
    protected String accessPointLogId;  
    
    
    @Column(name = "asset_id")
    private Integer assetId;
    
    
    //Foreign Keys    
    @JoinColumn(name = "asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamAsset glamAsset;            
    @JoinColumn(name = "access_point_log_id", referencedColumnName = "access_point_log_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamAccessPointLog log;
    
    
    
    

    public String getAccessPointLogId() {
        return accessPointLogId;
    }

    public void setAccessPointLogId(String accessPointLogId) {
        this.accessPointLogId = accessPointLogId;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public GlamAccessPointLog getLog() {
        return log;
    }

    /**
     * Setting log or glamAsset changes no stored column; set accessPointLogId or assetId instead.
     */
    public void setLog(GlamAccessPointLog log) {
        this.log = log;
    }

    public GlamAsset getGlamAsset() {
        return glamAsset;
    }

    public void setGlamAsset(GlamAsset glamAsset) {
        this.glamAsset = glamAsset;
    }
  
    
    
}
