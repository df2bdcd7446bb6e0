/*
 * JPA entity for one asset in a schema, stored in glam_schema_asset: its name, type, description,
 * on-screen size and position, audit fields and flags, plus its link to the owning GlamSchema and
 * an optional GlamSchemaAssetGroup. It owns several one-to-many collections whose children point
 * back at it through their mappedBy field. All of them cascade every operation, so persisting,
 * merging or removing an asset carries through to those children. The child collections are hidden
 * from XML and JSON output, and a few accessors turn nulls into defaults. Identity rests on the
 * database-generated assetId alone.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.SchemaAssetBase;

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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Registered as an XML root element so the entity can be marshalled with JAXB. The named query
 * GlamSchemaAsset.findAll has no filter, so it returns every row, including ones flagged
 * is_deleted.
 */
@Entity
@Table(name = "glam_schema_asset")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamSchemaAsset.findAll", query = "SELECT g FROM GlamSchemaAsset g")})
public class GlamSchemaAsset implements Serializable {

    // These two flags are plain Boolean columns with no default, so they may read as null.
    @Column(name = "schas_is_entrance")
    private Boolean schasIsEntrance;
    @Column(name = "schas_need_closed")
    private Boolean schasNeedClosed;
    // The asset takes two roles in GlamSchemaAssetGroup: this collection holds the groups whose
    // assetExit is this asset, and the next holds the groups whose assetEnter is this asset.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "assetExit")
    private Collection<GlamSchemaAssetGroup> glamSchemaAssetGroupCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "assetEnter")
    private Collection<GlamSchemaAssetGroup> glamSchemaAssetGroupCollection1;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "assetId")
    private Collection<GlamSchemaSequence> glamSchemaSequenceCollection;
    private static final long serialVersionUID = 1L;
    // IDENTITY generation leaves assetId null until the row is inserted and the database assigns
    // it, which matters for equals and hashCode below.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "asset_id")
    private Integer assetId;
    @Basic(optional = false)
    @Column(name = "schas_name")
    private String schasName;
    @Column(name = "schas_type")
    private Integer schasType;
    @Column(name = "schas_description")
    private String schasDescription;
    @Column(name = "schas_width")
    private Float schasWidth;
    @Column(name = "schas_height")
    private Float schasHeight;
    @Column(name = "schas_x")
    private Float schasX;
    @Column(name = "schas_y")
    private Float schasY;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // JPA never writes this column because it is neither insertable nor updatable. The value comes
    // from the table when the row is read, and setLastChangedOn only changes the object in memory.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Enumerated(EnumType.STRING)
    @Column(name = "asset_type")
    private SchemaAssetBase.eAssetType assetType;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSchemaAsset")
    private Collection<GlamSiteApAsset> glamSiteApAssetCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSchemaAsset")
    private Collection<GlamSiteTransactionApAsset> glamSiteTransactionApAssetCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "asset")
    private Collection<GlamSchemaAssetRule> glamSchemaAssetRuleCollection;
    // The features are fetched only when this collection is first accessed, which needs an open
    // persistence context.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSchemaAsset", fetch = FetchType.LAZY)
    private Collection<GlamSchemaAssetFeature> glamLogicFeatures;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "asset")
    private Collection<GlamSchemaOperationLogic> glamSchemaOperationLogicCollection;
    // This relation and groupId below share the group_id column. The relation is read-only here,
    // so the stored group changes only through setGroupId, and setAssetGroup alone leaves the
    // column untouched.
    @JoinColumn(name = "group_id", referencedColumnName = "group_id", updatable = false, insertable = false)
    @ManyToOne(optional = true)
    private GlamSchemaAssetGroup assetGroup;
    @Column(name = "group_id")
    private Integer groupId;
    // New assets default to MULTIPLE, and setAssetEntryType turns a null argument back into
    // MULTIPLE.
    @Enumerated(EnumType.STRING)
    @Column(name = "asset_entry_type")
    private ICommonEnums.eEntryType assetEntryType = ICommonEnums.eEntryType.MULTIPLE;
    // Every asset must belong to a schema: the relation is mandatory and writes the schema_id
    // column.
    @JoinColumn(name = "schema_id", referencedColumnName = "schema_id")
    @ManyToOne(optional = false)
    private GlamSchema schema;
    // This column may be null in the table, but the accessors below present null as false.
    @Column(name = "asset_is_clearing_device")
    private Boolean isClearingDevice;

    public Boolean getIsClearingDevice() {
        // A null field, as loaded from a null column, reads as false.
        return isClearingDevice == null ? false : isClearingDevice;
    }

    public void setIsClearingDevice(Boolean isClearingDevice) {
         if (isClearingDevice == null) {
            this.isClearingDevice = false;
         } else {
            this.isClearingDevice = isClearingDevice;
         }
    }

    // Public no-argument constructor that JPA uses when it builds entities from rows.
    public GlamSchemaAsset() {
    }

    public GlamSchemaAsset(Integer assetId) {
        this.assetId = assetId;
    }

    public GlamSchemaAsset(Integer assetId, String schasName) {
        this.assetId = assetId;
        this.schasName = schasName;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public String getSchasName() {
        return schasName;
    }

    public void setSchasName(String schasName) {
        this.schasName = schasName;
    }

    public Integer getSchasType() {
        return schasType;
    }

    public void setSchasType(Integer schasType) {
        this.schasType = schasType;
    }

    public String getSchasDescription() {
        return schasDescription;
    }

    public void setSchasDescription(String schasDescription) {
        this.schasDescription = schasDescription;
    }

    public Float getSchasWidth() {
        return schasWidth;
    }

    public void setSchasWidth(Float schasWidth) {
        this.schasWidth = schasWidth;
    }

    public Float getSchasHeight() {
        return schasHeight;
    }

    public void setSchasHeight(Float schasHeight) {
        this.schasHeight = schasHeight;
    }

    public Float getSchasX() {
        return schasX;
    }

    public void setSchasX(Float schasX) {
        this.schasX = schasX;
    }

    public Float getSchasY() {
        return schasY;
    }

    public void setSchasY(Float schasY) {
        this.schasY = schasY;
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

    public GlamSchemaAssetGroup getAssetGroup() {
        return assetGroup;
    }

    public void setAssetGroup(GlamSchemaAssetGroup assetGroup) {
        this.assetGroup = assetGroup;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public SchemaAssetBase.eAssetType getAssetType() {
        return assetType;
    }

    public void setAssetType(SchemaAssetBase.eAssetType assetType) {
        this.assetType = assetType;
    }

    public ICommonEnums.eEntryType getAssetEntryType() {
        return assetEntryType;
    }

    public void setAssetEntryType(ICommonEnums.eEntryType assetEntryType) {
        // The getter returns the raw field, so only this path and the field initializer supply the
        // MULTIPLE default; a null column loaded from the table still reads as null.
        if (assetEntryType == null) {
            this.assetEntryType = ICommonEnums.eEntryType.MULTIPLE;
        } else {
            this.assetEntryType = assetEntryType;
        }
    }

    // XmlTransient and JsonIgnore keep this and the other child collections out of XML and JSON
    // output, so serialising an asset does not walk into its children, which refer back to it.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSchemaAssetFeature> getGlamLogicFeatures() {
        return glamLogicFeatures;
    }

    public void setGlamLogicFeatures(Collection<GlamSchemaAssetFeature> glamLogicFeatures) {
        this.glamLogicFeatures = glamLogicFeatures;
    }

    @XmlTransient
    @JsonIgnore
    public Collection<GlamSiteApAsset> getGlamSiteApAssetCollection() {
        return glamSiteApAssetCollection;
    }

    public void setGlamSiteApAssetCollection(Collection<GlamSiteApAsset> glamSiteApAssetCollection) {
        this.glamSiteApAssetCollection = glamSiteApAssetCollection;
    }

    @XmlTransient
    @JsonIgnore
    public Collection<GlamSchemaOperationLogic> getGlamSchemaOperationLogicCollection() {
        return glamSchemaOperationLogicCollection;
    }

    public void setGlamSchemaAssetCollection(Collection<GlamSchemaOperationLogic> glamSchemaOperationLogicCollection) {
        this.glamSchemaOperationLogicCollection = glamSchemaOperationLogicCollection;
    }

    @XmlTransient
    @JsonIgnore
    public Collection<GlamSiteTransactionApAsset> getGlamSiteTransactionApAssetCollection() {
        return glamSiteTransactionApAssetCollection;
    }

    public void setGlamSiteTransactionApAssetCollection(Collection<GlamSiteTransactionApAsset> glamSiteTransactionApAssetCollection) {
        this.glamSiteTransactionApAssetCollection = glamSiteTransactionApAssetCollection;
    }

    @XmlTransient
    @JsonIgnore
    public Collection<GlamSchemaAssetRule> getGlamSchemaAssetRuleCollection() {
        return glamSchemaAssetRuleCollection;
    }

    public void setGlamSchemaAssetRuleCollection(Collection<GlamSchemaAssetRule> glamSchemaAssetRuleCollection) {
        this.glamSchemaAssetRuleCollection = glamSchemaAssetRuleCollection;
    }

    public GlamSchema getSchema() {
        return schema;
    }

    public void setSchema(GlamSchema schema) {
        this.schema = schema;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Uses only assetId, and an Integer's hash is its value, so asset 42 hashes to 42 and an
        // unsaved asset with a null id hashes to 0.
        hash += (assetId != null ? assetId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSchemaAsset)) {
            return false;
        }
        GlamSchemaAsset other = (GlamSchemaAsset) object;
        // Two assets are equal when both ids are null or both hold the same value. No other field
        // is compared, so two unsaved assets compare equal until the database assigns their ids.
        if ((this.assetId == null && other.assetId != null) || (this.assetId != null && !this.assetId.equals(other.assetId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the fully qualified class name and assetId, so it touches no lazy collection.
        return "com.elranix.sog.logic.dbo.GlamSchemaAsset[ assetId=" + assetId + " ]";
    }

    public Boolean getSchasIsEntrance() {
        return schasIsEntrance;
    }

    public void setSchasIsEntrance(Boolean schasIsEntrance) {
        this.schasIsEntrance = schasIsEntrance;
    }

    public Boolean getSchasNeedClosed() {
        return schasNeedClosed;
    }

    public void setSchasNeedClosed(Boolean schasNeedClosed) {
        this.schasNeedClosed = schasNeedClosed;
    }

    @XmlTransient
    @JsonIgnore
    public Collection<GlamSchemaAssetGroup> getGlamSchemaAssetGroupCollection() {
        return glamSchemaAssetGroupCollection;
    }

    public void setGlamSchemaAssetGroupCollection(Collection<GlamSchemaAssetGroup> glamSchemaAssetGroupCollection) {
        this.glamSchemaAssetGroupCollection = glamSchemaAssetGroupCollection;
    }

    @XmlTransient
    @JsonIgnore
    public Collection<GlamSchemaAssetGroup> getGlamSchemaAssetGroupCollection1() {
        return glamSchemaAssetGroupCollection1;
    }

    public void setGlamSchemaAssetGroupCollection1(Collection<GlamSchemaAssetGroup> glamSchemaAssetGroupCollection1) {
        this.glamSchemaAssetGroupCollection1 = glamSchemaAssetGroupCollection1;
    }

    @XmlTransient
    @JsonIgnore
    public Collection<GlamSchemaSequence> getGlamSchemaSequenceCollection() {
        return glamSchemaSequenceCollection;
    }

    public void setGlamSchemaSequenceCollection(Collection<GlamSchemaSequence> glamSchemaSequenceCollection) {
        this.glamSchemaSequenceCollection = glamSchemaSequenceCollection;
    }
    
    // Transient marks this derived value as not persistent, and XmlTransient keeps it out of XML.
    // It is true only for the DROPSAFE asset type, and false for any other type or a null type.
    @XmlTransient
    @Transient
    public boolean usesPreLock() {
        if (this.assetType == SchemaAssetBase.eAssetType.DROPSAFE) {
            return true;
        }
        return false;
    }
}
