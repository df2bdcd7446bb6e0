/*
 * Maps one row of glam_schema_asset_group to a JPA entity that joins an exit asset and an entrance
 * asset, both required, inside a required GlamSchema. The group also holds display names, a group
 * type stored by enum name, and two cascading collections: its member assets and its sequences.
 * GlamSchemaAsset mirrors the exit and entrance links through its two group collections. Equality
 * and hashing use only the database-generated groupId.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.AssetGroup;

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
@Table(name = "glam_schema_asset_group")
@XmlRootElement
@NamedQueries({
    // Returns every group, including those with isDeleted set.
    @NamedQuery(name = "GlamSchemaAssetGroup.findAll", query = "SELECT g FROM GlamSchemaAssetGroup g")})
public class GlamSchemaAssetGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "group_id")
    private Integer groupId;
    // The name, enter name and exit name are all required columns; the abbreviation is optional.
    @Basic(optional = false)
    @Column(name = "group_name")
    private String groupName;
    @Column(name = "group_abbreviation")
    private String groupAbbreviation;
    @Basic(optional = false)
    @Column(name = "group_enter_name")
    private String groupEnterName;
    @Basic(optional = false)
    @Column(name = "group_exit_name")
    private String groupExitName;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    // The database supplies this timestamp; JPA never writes it, so setting it has no effect on
    // the stored row.
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    
    // The asset on the exit side of the group; GlamSchemaAsset.glamSchemaAssetGroupCollection is
    // the inverse of this link.
    @JoinColumn(name = "asset_exit_id", referencedColumnName = "asset_id")
    @ManyToOne(optional = false)
    private GlamSchemaAsset assetExit;
    // The asset on the entrance side; GlamSchemaAsset.glamSchemaAssetGroupCollection1 is the
    // inverse of this link.
    @JoinColumn(name = "asset_enter_id", referencedColumnName = "asset_id")
    @ManyToOne(optional = false)
    private GlamSchemaAsset assetEnter;

    // Sequences whose groupId field refers to this group; they are cascaded from the group.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "groupId")
    private Collection<GlamSchemaSequence> glamSchemaSequenceCollection;

    @JoinColumn(name = "schema_id", referencedColumnName = "schema_id")
    @ManyToOne(optional = false)
    private GlamSchema schema;

    // The constant's name is stored, so renaming an enum constant breaks existing rows.
    @Enumerated(EnumType.STRING)
    @Column(name = "group_type")
    private AssetGroup.eGroupType groupType;
    
    // Inverse side of GlamSchemaAsset.assetGroup. The stored link is the asset's group_id column,
    // which is written through GlamSchemaAsset.groupId, not by changing this collection.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "assetGroup")
    private Collection<GlamSchemaAsset> groupAssets;
    
    public GlamSchemaAssetGroup() {
        // Only this constructor sets SAFE_DOOR; the two other constructors leave groupType null
        // until setGroupType is called.
        this.groupType = AssetGroup.eGroupType.SAFE_DOOR;
    }

    public GlamSchemaAssetGroup(Integer groupId) {
        this.groupId = groupId;
    }

    // Fills the id and the three required name columns; the schema and both assets must still be
    // set before a save.
    public GlamSchemaAssetGroup(Integer groupId, String groupName, String groupEnterName, String groupExitName) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupEnterName = groupEnterName;
        this.groupExitName = groupExitName;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupAbbreviation() {
        return groupAbbreviation;
    }

    public void setGroupAbbreviation(String groupAbbreviation) {
        this.groupAbbreviation = groupAbbreviation;
    }

    public String getGroupEnterName() {
        return groupEnterName;
    }

    public void setGroupEnterName(String groupEnterName) {
        this.groupEnterName = groupEnterName;
    }

    public String getGroupExitName() {
        return groupExitName;
    }

    public void setGroupExitName(String groupExitName) {
        this.groupExitName = groupExitName;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public GlamSchemaAsset getAssetExit() {
        return assetExit;
    }

    public void setAssetExit(GlamSchemaAsset assetExitId) {
        this.assetExit = assetExitId;
    }

    public GlamSchemaAsset getAssetEnter() {
        return assetEnter;
    }

    public void setAssetEnter(GlamSchemaAsset assetEnterId) {
        this.assetEnter = assetEnterId;
    }

    // Unlike the sequence collection, this getter has no XmlTransient or JsonIgnore, so member
    // assets appear in XML and JSON output.
    public Collection<GlamSchemaAsset> getGroupAssets() {
        return groupAssets;
    }

    public void setGroupAssets(Collection<GlamSchemaAsset> groupAssets) {
        this.groupAssets = groupAssets;
    }

    public AssetGroup.eGroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(AssetGroup.eGroupType groupType) {
        this.groupType = groupType;
    }
    
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSchemaSequence> getGlamSchemaSequenceCollection() {
        return glamSchemaSequenceCollection;
    }

    public void setGlamSchemaSequenceCollection(Collection<GlamSchemaSequence> glamSchemaSequenceCollection) {
        this.glamSchemaSequenceCollection = glamSchemaSequenceCollection;
    }

    @Override
    public int hashCode() {
        // The result is the id's hash, or 0 for a null id, which keeps it consistent with equals.
        int hash = 0;
        hash += (groupId != null ? groupId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Any object that is null or not a GlamSchemaAssetGroup is unequal.
        if (!(object instanceof GlamSchemaAssetGroup)) {
            return false;
        }
        GlamSchemaAssetGroup other = (GlamSchemaAssetGroup) object;
        // Ids are compared by value, and two null ids count as equal; ids 7 and 8 give false.
        if ((this.groupId == null && other.groupId != null) || (this.groupId != null && !this.groupId.equals(other.groupId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the id, so the output does not trigger loading of related entities.
        return "com.elranix.sog.logic.dbo.GlamSchemaAssetGroup[ groupId=" + groupId + " ]";
    }

    public GlamSchema getSchema() {
        return schema;
    }

    public void setSchema(GlamSchema schemaId) {
        this.schema = schemaId;
    }
}
