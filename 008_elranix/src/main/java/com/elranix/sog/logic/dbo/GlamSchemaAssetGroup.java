/*
 * Maps a row of glam_schema_asset_group: a named group in a schema with one enter asset, one exit
 * asset, a group type, and owned sequences and member assets. Persistence operations cascade from
 * the group to both child collections. Those collections are mapped by fields on
 * GlamSchemaSequence and GlamSchemaAsset, so the child fields decide the stored links. Equality
 * and hashing use only the generated groupId. Sequences are left out of XML and JSON output, but
 * member assets are not.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.AssetGroupBase;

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

/**
 * The findAll named query returns every group, with no filter on is_deleted or schema.
 */
@Entity
@Table(name = "glam_schema_asset_group")
@XmlRootElement
@NamedQueries({@NamedQuery(name = "GlamSchemaAssetGroup.findAll", query = "SELECT g FROM GlamSchemaAssetGroup g")})
public class GlamSchemaAssetGroup implements Serializable {

    private static final long serialVersionUID = 1L;
    // Null until the database assigns it on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "group_id")
    private Integer groupId;
    // Required, like the enter and exit names below; optional=false tells the provider that a null
    // value is not allowed.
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
    // A Boolean, so it may be null as well as true or false.
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    // Filled by the database and never written by inserts or updates, so setLastChangedOn affects
    // only the loaded object.
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Unlike the read-only joins in GlamSchemaAssetFeature, both asset links here write their own
    // columns, so setting assetExit and assetEnter is what stores asset_exit_id and
    // asset_enter_id.
    @JoinColumn(name = "asset_exit_id", referencedColumnName = "asset_id")
    @ManyToOne(optional = false)
    private GlamSchemaAsset assetExit;
    @JoinColumn(name = "asset_enter_id", referencedColumnName = "asset_id")
    @ManyToOne(optional = false)
    private GlamSchemaAsset assetEnter;
    // The sequence side owns the link through its groupId field, so adding to this collection does
    // not set that link. Persist, merge and remove of the group cascade to every sequence held
    // here.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "groupId")
    private Collection<GlamSchemaSequence> glamSchemaSequenceCollection;
    @JoinColumn(name = "schema_id", referencedColumnName = "schema_id")
    @ManyToOne(optional = false)
    private GlamSchema schema;
    // Stored as the constant's name, so renaming a constant in eGroupType leaves existing rows
    // with that value unable to load.
    @Enumerated(EnumType.STRING)
    @Column(name = "group_type")
    private AssetGroupBase.eGroupType groupType;
    // Owned by the assetGroup field of GlamSchemaAsset, with the same cascade as the sequences, so
    // removing a group also removes its member assets.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "assetGroup")
    private Collection<GlamSchemaAsset> groupAssets;

    // Only this constructor sets the default; the two below leave groupType null unless it is set
    // later.
    public GlamSchemaAssetGroup() {
        // By default a group is a safe door
        groupType = AssetGroupBase.eGroupType.SAFE_DOOR;
    }

    public GlamSchemaAssetGroup(Integer groupId) {
        this.groupId = groupId;
    }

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

    public void setAssetExit(GlamSchemaAsset assetExit) {
        this.assetExit = assetExit;
    }

    public GlamSchemaAsset getAssetEnter() {
        return assetEnter;
    }

    public void setAssetEnter(GlamSchemaAsset assetEnter) {
        this.assetEnter = assetEnter;
    }

    public Collection<GlamSchemaAsset> getGroupAssets() {
        return groupAssets;
    }

    public void setGroupAssets(Collection<GlamSchemaAsset> groupAssets) {
        this.groupAssets = groupAssets;
    }

    public AssetGroupBase.eGroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(AssetGroupBase.eGroupType groupType) {
        this.groupType = groupType;
    }

    // Hidden from both JAXB and Jackson, so a serialised group carries no sequences.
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
        // The result equals groupId itself, so 12 gives 12; a null id gives 0, so unsaved groups
        // share one bucket.
        int hash = 0;
        hash += (groupId != null ? groupId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSchemaAssetGroup)) {
            return false;
        }
        GlamSchemaAssetGroup other = (GlamSchemaAssetGroup) object;
        // Two null ids count as equal; otherwise the ids must match by value.
        if ((this.groupId == null && other.groupId != null) || (this.groupId != null && !this.groupId.equals(other.groupId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.logic.dbo.GlamSchemaAssetGroup[ groupId=" + groupId + " ]";
    }

    public GlamSchema getSchema() {
        return schema;
    }

    public void setSchema(GlamSchema schema) {
        this.schema = schema;
    }
}
