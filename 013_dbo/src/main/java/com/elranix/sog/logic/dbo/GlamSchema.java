/*
 * A schema is stored as a JPA entity mapped to glam_schema, holding its name, size and position,
 * audit fields, and validation fields for two users, A and B. Through cascading one-to-many links
 * it owns asset groups, sequences, obstructables and assets; sites also refer to a schema but are
 * not cascaded. Named queries count each schema's assets of given types and keep the schemas whose
 * count matches exactly. invalidate clears the validation record, and only schemaId decides
 * equality.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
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
 * Besides findAll, two named queries left-outer-join the assets and use a WITH clause to filter
 * them by type before counting, so a schema with no matching asset still forms a group with count
 * 0. HAVING then keeps only the schemas whose count equals :assetCount. With assetCount 0 and one
 * type, the result is the schemas that have no asset of that type. assetCount takes a single type;
 * assetCountByType takes a list for IN. Each result row is a schemaId and a count, not an entity.
 */
@Entity
@Table(name = "glam_schema")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamSchema.findAll", query = "SELECT g FROM GlamSchema g"),
    @NamedQuery(name = "GlamSchema.assetCount", query = "SELECT gs.schemaId as schemaId, COUNT(gsa.assetId) as assetCount FROM GlamSchema as gs LEFT OUTER JOIN gs.glamSchemaAssetCollection as gsa WITH gsa.assetType = :assetType GROUP BY gs.schemaId HAVING COUNT(gsa.assetId) = :assetCount"),
    @NamedQuery(name = "GlamSchema.assetCountByType", query = "SELECT gs.schemaId as schemaId, COUNT(gsa.assetId) as assetCount FROM GlamSchema as gs LEFT OUTER JOIN gs.glamSchemaAssetCollection as gsa WITH gsa.assetType in (:assetType) GROUP BY gs.schemaId HAVING COUNT(gsa.assetId) = :assetCount")})
public class GlamSchema implements Serializable {

    // Because of mappedBy schema, the foreign key lives on the child, so adding to this collection
    // alone writes nothing; each child's schema field must point to this schema. CascadeType.ALL
    // passes persist, merge, remove and refresh from the schema on to its asset groups.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "schema")
    private Collection<GlamSchemaAssetGroup> glamSchemaAssetGroupCollection;

    // Sequences follow the same ownership and cascade rules as the asset groups above.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "schema")
    private Collection<GlamSchemaSequence> glamSchemaSequenceCollection;
    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "schema_id")
    private Integer schemaId;
    @Basic(optional = false)
    @Column(name = "schema_name")
    private String schemaName;
    @Column(name = "schema_description")
    private String schemaDescription;
    @Column(name = "schema_width")
    private Float schemaWidth;
    @Column(name = "schema_height")
    private Float schemaHeight;
    @Column(name = "schema_x")
    private Float schemaX;
    @Column(name = "schema_y")
    private Float schemaY;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // As with other audit timestamps, the provider never writes this column, so the value is only
    // what was read back from the table.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    // Obstructables are cascaded from the schema and owned through their schema field, like the
    // asset groups.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "schema")
    private Collection<GlamSchemaObstructable> glamSchemaObstructableCollection;
    // There is no cascade here: persisting or removing a schema leaves its sites untouched, and
    // only each site's schema field decides which schema it belongs to.
    @OneToMany(mappedBy = "schema")
    private Collection<GlamSite> glamSiteCollection;
    // Assets cascade with the schema, and this is the collection the named count queries join
    // through.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "schema")
    private Collection<GlamSchemaAsset> glamSchemaAssetCollection;
    // A new instance starts as not valid; a loaded row replaces this with the stored value.
    @Column(name = "schema_valid")
    private Boolean schemaValid = false;
    // A and B are two separate validator slots, each with a user id and an Integer time;
    // invalidate clears all four fields.
    @Column(name = "schema_validated_by_a")
    private String schemaValidatedByUserIdA;
    @Column(name = "schema_validated_by_b")
    private String schemaValidatedByUserIdB;
    @Column(name = "schema_validated_on_by_a")
    private Integer schemaValidatedOnByUserA;
    @Column(name = "schema_validated_on_by_b")
    private Integer schemaValidatedOnByUserB;
    @Column(name = "schema_created_by")
    private String schemaCreatedBy;
    @Column(name = "schema_created_on")
    private Integer schemaCreatedOn;
    @Column(name = "schema_is_template")
    private Boolean schemaIsTemplate;

    // Returns the count held in the transient field below. The count is never loaded from the
    // table, so it stays null unless a caller sets it.
    public Number getAssetCount() {
        return assetCount;
    }

    public void setAssetCount(Number assetCount) {
        this.assetCount = assetCount;
    }

    // @Transient keeps this field out of the mapping. The Number type accepts any numeric count,
    // such as the Long that JPQL COUNT produces.
    @Transient
    private Number assetCount;

    public GlamSchema() {
    }

    public GlamSchema(Integer schemaId) {
        this.schemaId = schemaId;
    }

    public GlamSchema(Integer schemaId, String schemaName) {
        this.schemaId = schemaId;
        this.schemaName = schemaName;
    }

    public Integer getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Integer schemaId) {
        this.schemaId = schemaId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getSchemaDescription() {
        return schemaDescription;
    }

    public void setSchemaDescription(String schemaDescription) {
        this.schemaDescription = schemaDescription;
    }

    public Float getSchemaWidth() {
        return schemaWidth;
    }

    public void setSchemaWidth(Float schemaWidth) {
        this.schemaWidth = schemaWidth;
    }

    public Float getSchemaHeight() {
        return schemaHeight;
    }

    public void setSchemaHeight(Float schemaHeight) {
        this.schemaHeight = schemaHeight;
    }

    public Float getSchemaX() {
        return schemaX;
    }

    public void setSchemaX(Float schemaX) {
        this.schemaX = schemaX;
    }

    public Float getSchemaY() {
        return schemaY;
    }

    public void setSchemaY(Float schemaY) {
        this.schemaY = schemaY;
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

    public Boolean getSchemaValid() {
        return schemaValid;
    }

    public void setSchemaValid(Boolean schemaValid) {
        this.schemaValid = schemaValid;
    }

    public String getSchemaValidatedByUserIdA() {
        return schemaValidatedByUserIdA;
    }

    public void setSchemaValidatedByUserIdA(String schemaValidatedByUserIdA) {
        this.schemaValidatedByUserIdA = schemaValidatedByUserIdA;
    }

    public String getSchemaValidatedByUserIdB() {
        return schemaValidatedByUserIdB;
    }

    public void setSchemaValidatedByUserIdB(String schemaValidatedByUserIdB) {
        this.schemaValidatedByUserIdB = schemaValidatedByUserIdB;
    }

    public Integer getSchemaValidatedOnByUserA() {
        return schemaValidatedOnByUserA;
    }

    public void setSchemaValidatedOnByUserA(Integer schemaValidatedOnByUserA) {
        this.schemaValidatedOnByUserA = schemaValidatedOnByUserA;
    }

    public Integer getSchemaValidatedOnByUserB() {
        return schemaValidatedOnByUserB;
    }

    public void setSchemaValidatedOnByUserB(Integer schemaValidatedOnByUserB) {
        this.schemaValidatedOnByUserB = schemaValidatedOnByUserB;
    }

    public String getSchemaCreatedBy() {
        return schemaCreatedBy;
    }

    public void setSchemaCreatedBy(String schemaCreatedBy) {
        this.schemaCreatedBy = schemaCreatedBy;
    }

    public Integer getSchemaCreatedOn() {
        return schemaCreatedOn;
    }

    public void setSchemaCreatedOn(Integer schemaCreatedOn) {
        this.schemaCreatedOn = schemaCreatedOn;
    }

    public Boolean getSchemaIsTemplate() {
        return schemaIsTemplate;
    }

    public void setSchemaIsTemplate(Boolean schemaIsTemplate) {
        this.schemaIsTemplate = schemaIsTemplate;
    }

    // These annotations keep the collection out of XML and JSON output, so serializing a schema
    // neither walks into children whose schema field points back here nor triggers loading of this
    // lazy collection.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSchemaObstructable> getGlamSchemaObstructableCollection() {
        return glamSchemaObstructableCollection;
    }

    public void setGlamSchemaObstructableCollection(Collection<GlamSchemaObstructable> glamSchemaObstructableCollection) {
        this.glamSchemaObstructableCollection = glamSchemaObstructableCollection;
    }

    // Sites are excluded from XML and JSON output in the same way, even though they are not
    // cascaded.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSite> getGlamSiteCollection() {
        return glamSiteCollection;
    }

    public void setGlamSiteCollection(Collection<GlamSite> glamSiteCollection) {
        this.glamSiteCollection = glamSiteCollection;
    }

    // Assets are excluded from output; asset counts travel through the transient assetCount
    // instead.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSchemaAsset> getGlamSchemaAssetCollection() {
        return glamSchemaAssetCollection;
    }

    public void setGlamSchemaAssetCollection(Collection<GlamSchemaAsset> glamSchemaAssetCollection) {
        this.glamSchemaAssetCollection = glamSchemaAssetCollection;
    }

    // Returns the schema to an unvalidated state: the flag becomes false and both validators' ids
    // and times become null, so both users must validate it again. The change is stored only when
    // the entity is saved. The annotations keep this method out of the mapping and out of XML and
    // JSON output.
    @XmlTransient
    @JsonIgnore
    @Transient
    public void invalidate() {
        this.schemaValid = false;
        this.schemaValidatedByUserIdA = null;
        this.schemaValidatedByUserIdB = null;
        this.schemaValidatedOnByUserA = null;
        this.schemaValidatedOnByUserB = null;
    }

    // Only schemaId is used: a null id hashes to 0 and schemaId 7 hashes to 7, which keeps
    // hashCode consistent with equals.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (schemaId != null ? schemaId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // instanceof is false for null and for other types, so both return false here.
        if (!(object instanceof GlamSchema)) {
            return false;
        }
        GlamSchema other = (GlamSchema) object;
        // Ids are compared by value. When both ids are null, neither condition holds and the
        // method returns true, so two new schemas that have not been persisted count as equal.
        if ((this.schemaId == null && other.schemaId != null) || (this.schemaId != null && !this.schemaId.equals(other.schemaId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.logic.dbo.GlamSchema[ schemaId=" + schemaId + " ]";
    }

    // Sequences are kept out of XML and JSON output, like the other child collections.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSchemaSequence> getGlamSchemaSequenceCollection() {
        return glamSchemaSequenceCollection;
    }

    public void setGlamSchemaSequenceCollection(Collection<GlamSchemaSequence> glamSchemaSequenceCollection) {
        this.glamSchemaSequenceCollection = glamSchemaSequenceCollection;
    }

    // Asset groups are kept out of output as well, so only the schema's own columns and assetCount
    // are serialized.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSchemaAssetGroup> getGlamSchemaAssetGroupCollection() {
        return glamSchemaAssetGroupCollection;
    }

    public void setGlamSchemaAssetGroupCollection(Collection<GlamSchemaAssetGroup> glamSchemaAssetGroupCollection) {
        this.glamSchemaAssetGroupCollection = glamSchemaAssetGroupCollection;
    }
}
