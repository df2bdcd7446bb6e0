/*
 * Maps glam_asset_target rows. Each row names a target asset and one node on it, by number and
 * sensor type, and belongs to a GlamAssetTrigger through source_id. The integer columns
 * target_asset_id and source_id are the writable links. glamAsset and glamTrigger read the same
 * columns back as many-to-one joins and come back null when the referenced row is missing.
 * GlamAssetTrigger's targets collection is the inverse of glamTrigger, so a target joins a trigger
 * by its sourceId, not by being added to that collection.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.iot.IOT_Enums;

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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_asset_target")

public class GlamAssetTarget implements Serializable  {
    
    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "target_id")
    private Integer id;
    @Column(name = "target_asset_id")
    private Integer targetAssetId;            
    @Column(name = "node_number")
    private Integer nodeNumber;
    /**
     * Stored as the enum constant's name. Renaming a constant leaves already-saved rows with a
     * name that no longer matches any constant, and such rows cannot be loaded.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "node_type")
    private IOT_Enums.eNodeSensorType nodeType;    
    /**
     * Holds the owning trigger's key, which GlamAssetTrigger stores in its own source_id column.
     */
    @Column(name = "source_id")
    private Integer sourceId;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * Unlike GlamAsset's timestamp, this column is writable, so the caller supplies its value
     * through setLastChangedOn.
     */
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;  
    
    @JoinColumn(name = "target_asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAsset glamAsset;

    @JoinColumn(name = "source_id", referencedColumnName = "source_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAssetTrigger glamTrigger;
    
    
    
    

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getTargetAssetId() {
        return targetAssetId;
    }

    public void setTargetAssetId(Integer targetAssetId) {
        this.targetAssetId = targetAssetId;
    }

    public Integer getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(Integer nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public IOT_Enums.eNodeSensorType getNodeType() {
        return nodeType;
    }

    public void setNodeType(IOT_Enums.eNodeSensorType nodeType) {
        this.nodeType = nodeType;
    }

    public Integer getSourceId() {
        return sourceId;
    }

    public void setSourceId(Integer sourceId) {
        this.sourceId = sourceId;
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

    /**
     * Changes only the in-memory object; setTargetAssetId decides which asset id is stored.
     */
    public void setGlamAsset(GlamAsset glamAsset) {
        this.glamAsset = glamAsset;
    }

    public GlamAssetTrigger getGlamTrigger() {
        return glamTrigger;
    }

    /**
     * Likewise in memory only; setSourceId decides which trigger the stored row belongs to.
     */
    public void setGlamTrigger(GlamAssetTrigger glamTrigger) {
        this.glamTrigger = glamTrigger;
    }
    
    
    
}
