/*
 * JPA entity for one row of the glam_site table, keyed by the string sitePointId. The same key
 * column also joins, read-only, to a GlamPoint. A many-to-one link points to a GlamSchema, and
 * three child collections (transaction requests, AP assets, transactions) are owned by the child
 * side and cascade every operation from the site. Most accessors are plain, but several map null
 * to a fixed default (false, BRANCH, 300, OPERATIONAL), so those getters never return null.
 * invalidate() clears the two-user validation state as one step, and equality and hashing use only
 * the key.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.dbo.GlamPoint;
import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.elranix.sog.logic.api.ICommonEnums.eSiteType;
import com.elranix.sog.logic.api.ICommonEnums.eSiteorAssetMode;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

@Entity
@Table(name = "glam_site")
@XmlRootElement
@NamedQueries({
    // The query has no filter, so it also returns rows whose is_deleted flag is true; callers must
    // filter soft-deleted sites themselves.
    @NamedQuery(name = "GlamSite.findAll", query = "SELECT g FROM GlamSite g")})
public class GlamSite implements Serializable, IPrimaryKey {
    // Most of the *On audit stamps in this class are stored as Integer columns, unlike
    // lastChangedOn, which is a real TIMESTAMP.
    @Column(name = "site_created_by")
    private String siteCreatedBy;
    @Column(name = "site_created_on")
    private Integer siteCreatedOn;
    @Column(name = "site_schema_set_by")
    private String siteSchemaSetBy;
    @Column(name = "site_schema_set_on")
    private Integer siteSchemaSetOn;
    // mappedBy means GlamSiteTransactionRequest holds the owning relation in a field named
    // sitePointId, so the foreign key is written from that side. CascadeType.ALL means persisting,
    // merging or removing this site does the same to every request in the collection.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "sitePointId")
    private Collection<GlamSiteTransactionRequest> glamSiteTransactionRequestCollection;
    private static final long serialVersionUID = 1L;
    // This key doubles as the join column for glamPoint, so a site's id is the id of its point.
    @Id
    @Basic(optional = false)
    @Column(name = "site_point_id")
    private String sitePointId;
    @Column(name = "access_obj_id")
    private String accessObjId;
    // The column may hold NULL, but getIsDeleted and setIsDeleted both turn null into false.
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    // JPA never inserts or updates this column, so its value comes only from the database.
    // setLastChangedOn changes the in-memory copy and is not persisted.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "site_last_accessed_by")
    private String siteLastAccessedBy;
    @Column(name = "site_last_accessed_on")
    private Integer siteLastAccessedOn;
    // Unlike the two transaction collections, the child here maps back through a field named
    // glamSite. Cascade ALL still removes the assets when the site is removed.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSite")
    private Collection<GlamSiteApAsset> glamSiteApAssetCollection;
    
    @JoinColumn(name = "schema_id", referencedColumnName = "schema_id")
    @ManyToOne
    private GlamSchema schema;
    
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "sitePointId")    
    private Collection<GlamSiteTransaction> glamSiteTransactionCollection;
    
    // This shares site_point_id with @Id and is marked non-insertable and non-updatable, so
    // setGlamPoint never changes the key or the stored row. Being optional, a site without a
    // matching point loads with this left null.
    @JoinColumn(name = "site_point_id", referencedColumnName = "point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)    
    private GlamPoint glamPoint;
        
    
    // siteValid and the four A/B validator fields together form the validation record that
    // invalidate() resets.
    @Column(name = "site_valid")
    private Boolean siteValid = false;    
    @Column(name = "site_validated_by_a")
    private String siteValidatedByUserIdA;
    @Column(name = "site_validated_by_b")
    private String siteValidatedByUserIdB;
    @Column(name = "site_validated_on_by_a")
    private Integer siteValidatedOnByUserA;
    @Column(name = "site_validated_on_by_b")
    private Integer siteValidatedOnByUserB;
    
    
    @Column(name = "site_last_assigned_to")
    private String siteLastAssignedTo;  
    
    
    @Column(name = "site_abbreviation")
    private String siteAbbreviation;    
    @Column(name = "site_number")
    private Integer siteNumber;    
    // Field initializers only seed new instances. When a row is loaded, the column value replaces
    // them, so a NULL column yields null here, not 60.
    @Column(name = "site_max_allowed_time")
    private Integer siteMaxAllowedTime = 60;
    @Column(name = "site_unsafe")
    private Boolean siteUnsafe = false;
    @Column(name = "site_in_use_by")
    private String siteInUseBy;    
    @Column(name = "site_in_use_started")
    private Integer siteInUseStarted;  
    @Column(name = "site_in_use_ao_id")
    private String siteInUseByAoId;      
    @Column(name = "site_last_accessed_by_ao")
    private String siteLastAccessedByAo;
    @Column(name = "site_clear_request_by")
    private String siteClearRequestBy; 
    
    // Stored as the enum constant's name. A NULL column yields null here, which getSiteMode hides
    // by returning OPERATIONAL.
    @Enumerated(EnumType.STRING)
    @Column(name = "site_mode")
    private eSiteorAssetMode siteMode = eSiteorAssetMode.OPERATIONAL; 
    
    // This is a primitive int, unlike the neighbouring Integer fields, so it can never be null in
    // memory and defaults to 0.
    @Column(name = "site_min_allowed_time")
    private int siteMinAllowedTime = 0;
    
    @Enumerated(EnumType.STRING)
    @Column(name = "site_type")
    private eSiteType siteType = eSiteType.BRANCH;
    
    // setSiteKeyPowerDownTime restores this same 300 when given null.
    @Column(name = "site_key_power_down_time")
    private Integer siteKeyPowerDownTime = 300;
    
    @Column(name = "site_branch_code")
    private String siteBranchCode;
    
    @Column(name = "site_access_count")
    private Integer siteAccessCount = 0;
    
    @Column(name = "site_in_disaster_mode")
    private Boolean inDisasterMode = false;
    public GlamSite() {
        siteType = eSiteType.BRANCH;
        siteKeyPowerDownTime = 300;
    }

    // The id-only constructor still gets every field initializer's default, including siteType
    // BRANCH and power-down time 300.
    public GlamSite(String sitePointId) {
        this.sitePointId = sitePointId;
    }

    // Writes the same key field as setSitePointId.
    public void setId(String id){
        this.sitePointId = id;
    }
    
    public String getSitePointId() {
        return sitePointId;
    }

    public void setSitePointId(String sitePointId) {
        this.sitePointId = sitePointId;
    }

    public String getAccessObjId() {
        return accessObjId;
    }

    public void setAccessObjId(String accessObjId) {
        this.accessObjId = accessObjId;
    }

    // A NULL column read into the object comes back as false.
    public Boolean getIsDeleted() {
        if (isDeleted == null) {
            return false;
        }
        return isDeleted;
    }

    // The stored value is never null after this call. For example, passing null stores false.
    public void setIsDeleted(Boolean isDeleted) {
        if (isDeleted == null) {
            this.isDeleted = false;
        } else {
            this.isDeleted = isDeleted;
        }
    }   

    public Boolean getSiteValid() {
        return siteValid;
    }

    public void setSiteValid(Boolean siteValid) {
        this.siteValid = siteValid;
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

    public String getSiteLastAccessedBy() {
        return siteLastAccessedBy;
    }

    public void setSiteLastAccessedBy(String lastAccessedBy) {
        this.siteLastAccessedBy = lastAccessedBy;
    }
    
    public Integer getSiteLastAccessedOn() {
        return siteLastAccessedOn;
    }

    public void setSiteLastAccessedOn(Integer lastAccessedOn) {
        this.siteLastAccessedOn = lastAccessedOn;
    }

    public GlamPoint getGlamPoint() {
        return glamPoint;
    }

    public void setGlamPoint(GlamPoint glamPoint) {
        this.glamPoint = glamPoint;
    }

    
    public String getSiteValidatedByUserIdA() {
        return siteValidatedByUserIdA;
    }

    public void setSiteValidatedByUserIdA(String siteValidatedByUserIdA) {
        this.siteValidatedByUserIdA = siteValidatedByUserIdA;
    }

    public String getSiteValidatedByUserIdB() {
        return siteValidatedByUserIdB;
    }

    public void setSiteValidatedByUserIdB(String siteValidatedByUserIdB) {
        this.siteValidatedByUserIdB = siteValidatedByUserIdB;
    }

    public Integer getSiteValidatedOnByUserA() {
        return siteValidatedOnByUserA;
    }

    public void setSiteValidatedOnByUserA(Integer siteValidatedOnByUserA) {
        this.siteValidatedOnByUserA = siteValidatedOnByUserA;
    }

    public Integer getSiteValidatedOnByUserB() {
        return siteValidatedOnByUserB;
    }

    public void setSiteValidatedOnByUserB(Integer siteValidatedOnByUserB) {
        this.siteValidatedOnByUserB = siteValidatedOnByUserB;
    }

    public String getSiteInUseBy() {
        return siteInUseBy;
    }

    public void setSiteInUseBy(String siteInUseBy) {
        this.siteInUseBy = siteInUseBy;
    }    
    
    public Integer getSiteInUseStarted() {
        return siteInUseStarted;
    }

    public void setSiteInUseStarted(Integer siteInUseStarted) {
        this.siteInUseStarted = siteInUseStarted;
    }

    public String getSiteInUseByAoId() {
        return siteInUseByAoId;
    }

    public void setSiteInUseByAoId(String siteInUseByAoId) {
        this.siteInUseByAoId = siteInUseByAoId;
    }
    
    
    public String getSiteLastAccessedByAo() {
        return siteLastAccessedByAo;
    }

    public void setSiteLastAccessedByAo(String siteLastAccessedByAo) {
        this.siteLastAccessedByAo = siteLastAccessedByAo;
    }        

    
    // Clears the validity flag and both validators' ids and stamps in one step, so no partial
    // A-only or B-only record survives. Other fields such as siteUnsafe and siteMode are left
    // untouched.
    @XmlTransient
    @JsonIgnore
    @Transient
    public void invalidate() {
        this.siteValid = false;
        this.siteValidatedByUserIdA = null;
        this.siteValidatedByUserIdB = null;
        this.siteValidatedOnByUserA = null;
        this.siteValidatedOnByUserB = null;
    }
    

    
    public String getSiteAbbreviation() {
        return siteAbbreviation;
    }

    public void setSiteAbbreviation(String siteAbbreviation) {
        this.siteAbbreviation = siteAbbreviation;
    }

    public Integer getSiteMaxAllowedTime() {
        return siteMaxAllowedTime;
    }

    public void setSiteMaxAllowedTime(Integer maxAllowedTime) {
        this.siteMaxAllowedTime = maxAllowedTime;
    }

    public Boolean getSiteUnsafe() {
        return siteUnsafe;
    }

    public void setSiteUnsafe(Boolean unsafe) {
        this.siteUnsafe = unsafe;
    }    

    public Integer getSiteNumber() {
        return siteNumber;
    }

    public void setSiteNumber(Integer siteNumber) {
        this.siteNumber = siteNumber;
    }
    
    // Hidden from both XML and JSON output, so a serialized site never includes its child
    // collections.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSiteApAsset> getGlamSiteApAssetCollection() {
        return glamSiteApAssetCollection;
    }

    public void setGlamSiteApAssetCollection(Collection<GlamSiteApAsset> glamSiteApAssetCollection) {
        this.glamSiteApAssetCollection = glamSiteApAssetCollection;
    }

    public GlamSchema getSchema() {
        return schema;
    }

    public void setSchema(GlamSchema schema) {
        this.schema = schema;
    }

    
    public String getSiteLastAssignedTo() {
        return siteLastAssignedTo;
    }

    public void setSiteLastAssignedTo(String lastAssignedTo) {
        this.siteLastAssignedTo = lastAssignedTo;
    }    

    public eSiteType getSiteType() {
        return siteType;
    }

    // Null falls back to BRANCH, the same value the field initializer and default constructor use.
    public void setSiteType(eSiteType siteType) {
        if (siteType==null){
            this.siteType = eSiteType.BRANCH;
        }
        else {
            this.siteType = siteType;
        }
    }

    public Integer getSiteKeyPowerDownTime() {
        return siteKeyPowerDownTime;
    }

    // Null falls back to 300. Any other value, including 0 or a negative number, is stored as
    // given.
    public void setSiteKeyPowerDownTime(Integer keyPowerDownTime) {
        if (keyPowerDownTime == null){
            this.siteKeyPowerDownTime = 300;
        }
        else {
            this.siteKeyPowerDownTime = keyPowerDownTime;
        }
    }

    
    public String getSiteBranchCode() {
        return siteBranchCode;
    }

    public void setSiteBranchCode(String siteBranchCode) {
        this.siteBranchCode = siteBranchCode;
    }

    @XmlTransient
    @JsonIgnore
    public Collection<GlamSiteTransaction> getGlamSiteTransactionCollection() {
        return glamSiteTransactionCollection;
    }

    public void setGlamSiteTransactionCollection(Collection<GlamSiteTransaction> glamSiteTransactionCollection) {
        this.glamSiteTransactionCollection = glamSiteTransactionCollection;
    }

    // The hash depends only on sitePointId, and a null id hashes to 0. A site put into a
    // hash-based collection before its id is set will be lost to lookups once the id changes.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (sitePointId != null ? sitePointId.hashCode() : 0);
        return hash;
    }

    // Only sitePointId is compared. For example, new GlamSite("S1") equals any other GlamSite with
    // id "S1", whatever its other fields hold. Two sites whose ids are both null are also equal.
    // The instanceof test accepts subclasses, such as persistence proxies.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlamSite)) {
            return false;
        }
        GlamSite other = (GlamSite) object;
        if ((this.sitePointId == null && other.sitePointId != null) || (this.sitePointId != null && !this.sitePointId.equals(other.sitePointId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.logic.dbo.GlamSite[ sitePointId=" + sitePointId + " ]";
    }

    public String getSiteCreatedBy() {
        return siteCreatedBy;
    }

    public void setSiteCreatedBy(String siteCreatedBy) {
        this.siteCreatedBy = siteCreatedBy;
    }

    public Integer getSiteCreatedOn() {
        return siteCreatedOn;
    }

    public void setSiteCreatedOn(Integer siteCreatedOn) {
        this.siteCreatedOn = siteCreatedOn;
    }

    public String getSiteSchemaSetBy() {
        return siteSchemaSetBy;
    }

    public void setSiteSchemaSetBy(String siteSchemaSetBy) {
        this.siteSchemaSetBy = siteSchemaSetBy;
    }

    public Integer getSiteSchemaSetOn() {
        return siteSchemaSetOn;
    }

    public void setSiteSchemaSetOn(Integer siteSchemaSetOn) {
        this.siteSchemaSetOn = siteSchemaSetOn;
    }

    @XmlTransient
    @JsonIgnore
    public Collection<GlamSiteTransactionRequest> getGlamSiteTransactionRequestCollection() {
        return glamSiteTransactionRequestCollection;
    }

    public void setGlamSiteTransactionRequestCollection(Collection<GlamSiteTransactionRequest> glamSiteTransactionRequestCollection) {
        this.glamSiteTransactionRequestCollection = glamSiteTransactionRequestCollection;
    }

    public String getSiteClearRequestBy() {
        return siteClearRequestBy;
    }

    public void setSiteClearRequestBy(String siteClearRequestBy) {
        this.siteClearRequestBy = siteClearRequestBy;
    }

    // Null-safe, so callers can switch on the result without a null check.
    public eSiteorAssetMode getSiteMode() {
        if (siteMode == null)
            return eSiteorAssetMode.OPERATIONAL;
        return siteMode;
    }

    public void setSiteMode(eSiteorAssetMode siteMode) {
        if(siteMode== null){
            this.siteMode = eSiteorAssetMode.OPERATIONAL;
        }
        else{
           this.siteMode = siteMode; 
        }
    }

    public int getSiteMinAllowedTime() {
        return siteMinAllowedTime;
    }

    // The parameter name differs from the field, but the value is written to siteMinAllowedTime.
    public void setSiteMinAllowedTime(int siteLockUpDuration) {
        this.siteMinAllowedTime = siteLockUpDuration;
    }

    // Starts at 0 for new instances. Nothing in this class increments it, so callers must set the
    // new count explicitly.
    public Integer getSiteAccessCount() {
        return siteAccessCount;
    }

    public void setSiteAccessCount(Integer siteAccessCount) {
        this.siteAccessCount = siteAccessCount;
    }

    // Like getIsDeleted, this reports null as false, and the setter below never stores null.
    public Boolean getInDisasterMode() {
        return (inDisasterMode==null)?false:inDisasterMode;
    }

    public void setInDisasterMode(Boolean inDisasterMode) {
        this.inDisasterMode = (inDisasterMode == null)? false: inDisasterMode;
    }
}
