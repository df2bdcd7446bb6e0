/*
 * Maps one row of glam_schema_asset_rule to a JPA entity that ties one required
 * GlamSchemaOperationLogic to one required GlamSchemaAsset. It records a rule state stored by enum
 * name, plus audit columns and a soft-delete flag. Equality and hashing depend only on the
 * generated assetRuleId.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.AssetRule;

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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_schema_asset_rule")
@XmlRootElement
@NamedQueries({
    // No filter is applied, so soft-deleted rules come back too.
    @NamedQuery(name = "GlamSchemaAssetRule.findAll", query = "SELECT g FROM GlamSchemaAssetRule g")})
public class GlamSchemaAssetRule implements Serializable {
    private static final long serialVersionUID = 1L;
    // Null until the database assigns the key on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "asset_rule_id")
    private Integer assetRuleId;
    // The enum constant's name is stored, so renaming a constant breaks existing rows.
    @Enumerated(EnumType.STRING)
    @Column(name = "rule_state")
    private AssetRule.eRuleType ruleState;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Written by the database, never by JPA, so setLastChangedOn affects only the loaded object.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    
    // The rule must reference an operation, joined on operation_id.
    @JoinColumn(name = "operation_id", referencedColumnName = "operation_id")
    @ManyToOne(optional = false)
    private GlamSchemaOperationLogic operation;
    // Owning side of GlamSchemaAsset.glamSchemaAssetRuleCollection; setting this field is what
    // stores the asset_id column.
    @JoinColumn(name = "asset_id", referencedColumnName = "asset_id")
    @ManyToOne(optional = false)
    private GlamSchemaAsset asset;

    public GlamSchemaAssetRule() {
    }

    public GlamSchemaAssetRule(Integer assetRuleId) {
        this.assetRuleId = assetRuleId;
    }

    public Integer getAssetRuleId() {
        return assetRuleId;
    }

    public void setAssetRuleId(Integer assetRuleId) {
        this.assetRuleId = assetRuleId;
    }

    public AssetRule.eRuleType getRuleState() {
        return ruleState;
    }

    public void setRuleState(AssetRule.eRuleType ruleState) {
        this.ruleState = ruleState;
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
        // A null flag reads as false. The setter stores null as given, so the field can stay null
        // while this getter reports false.
        if(isDeleted == null) {
            return false;
        }
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public GlamSchemaOperationLogic getOperation() {
        return operation;
    }

    public void setOperation(GlamSchemaOperationLogic operation) {
        this.operation = operation;
    }

    public GlamSchemaAsset getAsset() {
        return asset;
    }

    public void setAsset(GlamSchemaAsset asset) {
        this.asset = asset;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null id, or else the id's hash; an id of 3 gives 3.
        int hash = 0;
        hash += (assetRuleId != null ? assetRuleId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Any object that is null or of another type is never equal.
        if (!(object instanceof GlamSchemaAssetRule)) {
            return false;
        }
        GlamSchemaAssetRule other = (GlamSchemaAssetRule) object;
        // Ids are compared by value, and two null ids count as equal, so two unsaved rules are
        // equal to each other.
        if ((this.assetRuleId == null && other.assetRuleId != null) || (this.assetRuleId != null && !this.assetRuleId.equals(other.assetRuleId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.logic.dbo.GlamSchemaAssetRule[ assetRuleId=" + assetRuleId + " ]";
    }
    
}
