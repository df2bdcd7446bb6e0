/*
 * JPA entity for glam_schema_operation_logic rows, each holding an Operation.eOperationType, an
 * optional GlamSchemaAsset and a set of GlamSchemaAssetRule children. parent_operation_id points
 * back into the same table, so operations form a tree: a child names its parent, and the parent
 * sees its children through an inverse collection. Both child collections cascade all operations,
 * so persisting, merging or removing an operation carries down to its rules and child operations.
 * Deletion is also recorded as a flag, read back through a getter that turns null into false.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.Operation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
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
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

@Entity
@Table(name = "glam_schema_operation_logic")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "GlamSchemaOperationLogic.findAll", query = "SELECT g FROM GlamSchemaOperationLogic g")})
public class GlamSchemaOperationLogic implements Serializable {
    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "operation_id")
    private Integer operationId;
    // EnumType.STRING stores the constant's name, so reordering constants leaves stored rows valid
    // but renaming one breaks rows that hold the old name.
    @Enumerated(EnumType.STRING)
    @Column(name = "operation_type")
    private Operation.eOperationType operationType;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // insertable and updatable are false, so this column is never written by JPA; the database
    // supplies it and the setter changes only the in-memory value.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    // Nullable Boolean column; getIsDeleted hides the null case from callers.
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    // mappedBy means GlamSchemaAssetRule.operation owns the foreign key, so a rule links to this
    // operation through that field, not through this collection; CascadeType.ALL removes the rules
    // when this operation is removed.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "operation")
    private Collection<GlamSchemaAssetRule> glamSchemaAssetRuleCollection;
    // Inverse side of parentOperation; with CascadeType.ALL, removing an operation removes its
    // children, their children in turn, and so down the tree.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "parentOperation")
    private Collection<GlamSchemaOperationLogic> glamSchemaOperationLogicCollection;
    // optional=true lets parent_operation_id be null, which is how an operation at the top of the
    // tree is stored.
    @JoinColumn(name = "parent_operation_id", referencedColumnName = "operation_id")
    @ManyToOne(optional = true)
    private GlamSchemaOperationLogic parentOperation;
    // @ManyToOne is optional by default, so an operation may have no asset.
    @JoinColumn(name = "asset_id", referencedColumnName = "asset_id")
    @ManyToOne
    private GlamSchemaAsset asset;

    public GlamSchemaOperationLogic() {
    }

    public GlamSchemaOperationLogic(Integer operationId) {
        this.operationId = operationId;
    }

    public Integer getOperationId() {
        return operationId;
    }

    public void setOperationId(Integer operationId) {
        this.operationId = operationId;
    }

    public Operation.eOperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(Operation.eOperationType operationType) {
        this.operationType = operationType;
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

    // Returns false when the column is null, so callers can unbox the result; setIsDeleted(null)
    // still stores null.
    public Boolean getIsDeleted() {
        if (isDeleted == null)
            return false;
        else
            return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public GlamSchemaAsset getAsset() {
        return asset;
    }

    public void setAsset(GlamSchemaAsset asset) {
        this.asset = asset;
    }

    // Hidden from XML and JSON, so serializing an operation writes its parent chain but not its
    // children, and a child cannot loop back to its parent through this collection.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSchemaAssetRule> getGlamSchemaAssetRuleCollection() {
        return glamSchemaAssetRuleCollection;
    }

    public void setGlamSchemaAssetRuleCollection(Collection<GlamSchemaAssetRule> glamSchemaAssetRuleCollection) {
        this.glamSchemaAssetRuleCollection = glamSchemaAssetRuleCollection;
    }

    // Same exclusion for child operations, which keeps the self-reference from looping during
    // serialization.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSchemaOperationLogic> getGlamSchemaOperationLogicCollection() {
        return glamSchemaOperationLogicCollection;
    }

    public void setGlamSchemaOperationLogicCollection(Collection<GlamSchemaOperationLogic> glamSchemaOperationLogicCollection) {
        this.glamSchemaOperationLogicCollection = glamSchemaOperationLogicCollection;
    }

    public GlamSchemaOperationLogic getParentOperation() {
        return parentOperation;
    }

    public void setParentOperation(GlamSchemaOperationLogic parentOperation) {
        this.parentOperation = parentOperation;
    }

    @Override
    public int hashCode() {
        // Hash is the id's own value, or 0 while the id is null, matching equals on the id alone.
        int hash = 0;
        hash += (operationId != null ? operationId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSchemaOperationLogic)) {
            return false;
        }
        GlamSchemaOperationLogic other = (GlamSchemaOperationLogic) object;
        // Trace: ids 3 and 3 are equal; ids 3 and 4 fail the second clause; a null id against 4
        // fails the first.
        if ((this.operationId == null && other.operationId != null) || (this.operationId != null && !this.operationId.equals(other.operationId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the class name and id, so no collection or parent is touched.
        return "com.elranix.sog.logic.dbo.GlamSchemaOperationLogic[ operationId=" + operationId + " ]";
    }
}
