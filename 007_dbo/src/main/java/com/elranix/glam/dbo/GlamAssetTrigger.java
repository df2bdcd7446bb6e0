/*
 * Maps glam_asset_trigger rows: a source asset node, given by number and sensor type, tied to an
 * asset rule id, with the GlamAssetTarget rows that hang off it. Its generated key lives in the
 * source_id column, the same value each of its targets keeps in sourceId. The source asset link is
 * read-only over source_asset_id. The target list is loaded lazily from the targets whose
 * glamTrigger join points at this row.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.iot.IOT_Enums;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_asset_trigger")

public class GlamAssetTrigger implements Serializable  {
    
    private static final long serialVersionUID = 1L;
    /**
     * IDENTITY lets the database assign source_id on insert. A new trigger therefore has a null id
     * until it is flushed, and until then its targets have no id to copy into their sourceId.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "source_id")
    private Integer id;
    @Column(name = "source_asset_id")
    private Integer sourceAssetId;            
    @Column(name = "node_number")
    private Integer nodeNumber;
    @Enumerated(EnumType.STRING)
    @Column(name = "node_type")
    private IOT_Enums.eNodeSensorType nodeType;
    @Column(name = "asset_rule_id")
    private Integer assetRuleId;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;  
    
    @JoinColumn(name = "source_asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAsset glamAsset;    
    /**
     * Cascade ALL carries persist, merge and remove from the trigger to the loaded targets.
     * OnDelete CASCADE marks the foreign key for deletion of targets on the database side when a
     * trigger row is removed. The target side's join column is read-only, so adding a target here
     * does not fill in its source_id.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamTrigger", fetch = FetchType.LAZY)
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    private Collection<GlamAssetTarget> targets;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getSourceAssetId() {
        return sourceAssetId;
    }

    public void setSourceAssetId(Integer sourceAssetId) {
        this.sourceAssetId = sourceAssetId;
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

    public Integer getAssetRuleId() {
        return assetRuleId;
    }

    public void setAssetRuleId(Integer assetRuleId) {
        this.assetRuleId = assetRuleId;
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
     * Only the in-memory link; sourceAssetId is the value written to the table.
     */
    public void setGlamAsset(GlamAsset glamAsset) {
        this.glamAsset = glamAsset;
    }

    public Collection<GlamAssetTarget> getTargets() {
        return targets;
    }

    /**
     * Replaces the in-memory collection only; it does not change any target's stored sourceId.
     */
    public void setTargets(Collection<GlamAssetTarget> targets) {
        this.targets = targets;
    }
    
    
    
    
    
    
}
