/*
 * Persists one row of glam_site, keyed by sitePointId, and exposes it to XML and JSON through JAXB
 * and Jackson, with the three child collections left out of that output. The JPA annotations sit
 * on fields, so the provider reads and writes the fields directly. The null-to-default logic in
 * several getters and setters therefore shapes only what callers see and set, not what is loaded
 * from the database. clone and differ work over the same editable subset of fields: differ
 * compares everything clone copies except isDeleted and the id value. Identity, hashing and
 * toString rest on sitePointId alone.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.dbo.GlamPoint;
import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.elranix.sog.logic.api.ICommonEnums;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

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
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Site entity.
 */
@Entity
@Table(name = "glam_site")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamSite.findAll", query = "SELECT g FROM GlamSite g")})
public class GlamSite implements Serializable, IPrimaryKey{

    private static final long serialVersionUID = 1L;
    // Primary key, and also the join column for glamPoint, so the site and its point share this
    // one value.
    @Id
    @Basic(optional = false)
    @Column(name = "site_point_id")
    private String sitePointId;

    @Column(name = "access_obj_id")
    private String accessObjId;

    // Nullable column. getIsDeleted and setIsDeleted map null to false, but a null loaded from the
    // database stays null in the field itself.
    @Column(name = "is_deleted")
    private Boolean isDeleted;

     // This entity never writes the column because it is neither insertable nor updatable. Its
     // value comes from the database on load, and setLastChangedOn changes only the in-memory
     // copy.
     @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "site_last_accessed_by")
    private String siteLastAccessedBy;
    
    @Column(name = "site_last_accessed_on")
    private Integer siteLastAccessedOn;
    
    // Owned by the glamSite field of GlamSiteApAsset. CascadeType.ALL makes persist, merge and
    // remove of this site carry over to its assets.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSite")
    private Collection<GlamSiteApAsset> glamSiteApAssetCollection;
    // Writable foreign key, unlike the glamPoint and reason joins, so setSchema changes the stored
    // schema_id. clone does not copy it.
    @JoinColumn(name = "schema_id", referencedColumnName = "schema_id")
    @ManyToOne
    private GlamSchema schema;

    
    @Column(name = "site_created_by")
    private String siteCreatedBy;
    @Column(name = "site_created_on")
    private Integer siteCreatedOn; // seconds 
    @Column(name = "site_schema_set_by")
    private String siteSchemaSetBy;
    @Column(name = "site_schema_set_on")
    private Integer siteSchemaSetOn; // seconds
    
    
    // Owned by a field named sitePointId on GlamSiteTransaction. Every operation cascades to it,
    // as with the asset collection.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "sitePointId")
    private Collection<GlamSiteTransaction> glamSiteTransactionCollection;
    // Requests of this site, mapped by the site relation of GlamSiteTransactionRequest.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "site")
    private Collection<GlamSiteTransactionRequest> glamSiteTransactionRequestCollection;

    // Read-only join on the primary-key column itself. The point is looked up by the site's own
    // id, and setGlamPoint never changes which point is stored.
    @JoinColumn(name = "site_point_id", referencedColumnName = "point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    private GlamPoint glamPoint;
    
    // Starts false. invalidate resets it together with the A and B validator ids and times below.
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

    @Column(name = "site_max_allowed_time")
    private Integer siteMaxAllowedTime = 60; //Minutes - Override the GLAM settings.
    
    @Column(name = "site_unsafe")
    private Boolean siteUnsafe = false;  //When it cannot be opened.
    
    @Column(name = "site_in_use_by")
     private String siteInUseBy;
    @Column(name = "site_in_use_started")
    private Integer siteInUseStarted; //secs
    @Column(name = "site_in_use_ao_id")
    private String siteInUseByAoId;

    @Column(name = "site_last_accessed_by_ao")
    private String siteLastAccessedByAo; 

    @Column(name = "site_clear_request_by")
    private String siteClearRequestBy;
    
    // Stored by constant name, so renaming a constant breaks rows already saved. A null loaded
    // from the column stays in the field and is masked by getSiteMode.
    @Enumerated(EnumType.STRING)
    @Column(name = "site_mode")
    private ICommonEnums.eSiteorAssetMode siteMode = ICommonEnums.eSiteorAssetMode.OPERATIONAL;

    // Read-only view of the ggr_id column; to change the stored reason, set ggrId.
    // NotFoundAction.IGNORE makes a ggr_id with no matching row load as a null reason instead of
    // failing.
    @JoinColumn(name = "ggr_id", referencedColumnName = "ggr_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @org.hibernate.annotations.NotFound(action = org.hibernate.annotations.NotFoundAction.IGNORE)
    protected GlamGenericReason reason;
    
    @Column(name = "site_maintenance_mode_comment")
    private String siteMaintenanceModeComment;
    
    @Column(name = "ggr_id")
    private Integer ggrId;
    
    // Primitive int, so unlike siteMaxAllowedTime it can never hold null, and Objects.equals in
    // differ compares it as a boxed value.
    @Column(name = "site_min_allowed_time")
    private int siteMinAllowedTime = 0; //Minutes - Override GLAM settings
    
    // Stored by constant name. setSiteType replaces null input with BRANCH.
    @Enumerated(EnumType.STRING)
    @Column(name = "site_type")
    private ICommonEnums.eSiteType siteType = ICommonEnums.eSiteType.BRANCH;

    @Column(name = "site_key_power_down_time")
    private Integer siteKeyPowerDownTime = 300; //Seconds

    @Column(name = "site_branch_code")
    private String siteBranchCode;
    
    @Column(name = "site_access_count")
	private Integer siteAccessCount = 0;
    
    @Column(name = "site_in_disaster_mode")
    private Boolean inDisasterMode = false;
    
    // Sets siteType and siteKeyPowerDownTime to the same values their initializers already give,
    // so a new site starts as BRANCH with 300 seconds.
    public GlamSite() {
        this.siteType = ICommonEnums.eSiteType.BRANCH;
        this.siteKeyPowerDownTime = 300;
    }

    // Field initializers still run here, so defaults such as siteType BRANCH, siteMaxAllowedTime
    // 60 and siteValid false apply as with the no-argument constructor.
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

    // Never returns null: a null field, which a null column can produce, reads as false.
    public Boolean getIsDeleted() {
        if (this.isDeleted == null){
            return false;
        }
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        if (isDeleted == null){
            this.isDeleted=false;
        }else{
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

    public void setSiteLastAccessedBy(String siteLastAccessedBy) {
        this.siteLastAccessedBy = siteLastAccessedBy;
    }

    public Integer getSiteLastAccessedOn() {
        return siteLastAccessedOn;
    }

    public void setSiteLastAccessedOn(Integer siteLastAccessedOn) {
        this.siteLastAccessedOn = siteLastAccessedOn;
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
    
    // Clears the validation state in memory: siteValid becomes false and both validator user ids
    // and times become null. It saves nothing itself.
    @javax.xml.bind.annotation.XmlTransient
    @org.codehaus.jackson.annotate.JsonIgnore
    @javax.persistence.Transient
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

    public void setSiteMaxAllowedTime(Integer siteMaxAllowedTime) {
        this.siteMaxAllowedTime = siteMaxAllowedTime;
    }

    public Boolean getSiteUnsafe() {
        return siteUnsafe;
    }

    public void setSiteUnsafe(Boolean siteUnsafe) {
        this.siteUnsafe = siteUnsafe;
    }

    // Hidden from XML and JSON, as are the other two child collections, so serializing a site does
    // not walk its assets, transactions or requests.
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

    public void setSiteLastAssignedTo(String siteLastAssignedTo) {
        this.siteLastAssignedTo = siteLastAssignedTo;
    }

    public Integer getSiteNumber() {
        return siteNumber;
    }

    public void setSiteNumber(Integer siteNumber) {
        this.siteNumber = siteNumber;
    }

    public ICommonEnums.eSiteType getSiteType() {
        return siteType;
    }

    // Null falls back to BRANCH instead of being stored.
    public void setSiteType(ICommonEnums.eSiteType siteType) {
        if (siteType == null){
            this.siteType = ICommonEnums.eSiteType.BRANCH;
        }else{
            this.siteType = siteType;
        }
    }

    public Integer getSiteKeyPowerDownTime() {
        return siteKeyPowerDownTime;
    }

    // Null resets to the 300-second default instead of being stored.
    public void setSiteKeyPowerDownTime(Integer siteKeyPowerDownTime) {
        if (siteKeyPowerDownTime == null){
            this.siteKeyPowerDownTime = 300;
            
        }else{
            this.siteKeyPowerDownTime = siteKeyPowerDownTime;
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
  
    // Builds a fresh instance, so every field not copied here keeps its initializer default or
    // null. This covers validation, in-use, access counters, schema, reason, ggrId and
    // collections. The point is deep-copied through GlamPoint.clone when present, so edits to the
    // copy's point do not touch the original's.
    @Override
    @XmlTransient
    @JsonIgnore
    @javax.persistence.Transient
    public GlamSite clone(){
        GlamSite clone = new GlamSite();
        clone.setSitePointId(this.getSitePointId());
        
        if (this.getGlamPoint() != null){
            clone.setGlamPoint(this.getGlamPoint().clone());
        }
        
        // Passes the raw field, and setIsDeleted turns null into false. A site whose isDeleted is
        // null therefore clones to one holding false.
        clone.setIsDeleted(this.isDeleted);
        clone.setSiteAbbreviation(this.getSiteAbbreviation());
        clone.setSiteMaxAllowedTime(this.getSiteMaxAllowedTime());
        clone.setSiteMinAllowedTime(this.getSiteMinAllowedTime());
        clone.setSiteType(this.getSiteType());
        clone.setSiteBranchCode(this.getSiteBranchCode());
        clone.setSiteKeyPowerDownTime(this.getSiteKeyPowerDownTime());
        clone.setSiteMode(this.getSiteMode());
        
        return clone;
    }
    
    // Reports whether this site and original disagree on the fields clone copies, apart from the
    // id value and isDeleted.
    @XmlTransient
    @JsonIgnore
    @javax.persistence.Transient
    public boolean differ(GlamSite original){
        
        boolean differ = false;
        // A null id on either side counts as a difference at once. original itself must be
        // non-null, since its getter is called here.
        if (this.sitePointId == null || (original.getSitePointId() == null)){return true;}
        // When both sites have points, GlamPoint.differ is asked first, and a reported difference
        // returns true without checking the rest.
        if (this.getGlamPoint() != null && original.getGlamPoint() != null){
            differ = this.getGlamPoint().differ(original.getGlamPoint());
            if (differ){return differ;}
        }
        
        // Otherwise differ is false only when every pair is equal. For example, siteMaxAllowedTime
        // 60 against 90 makes the conjunction false and differ true. The sitePointId values
        // themselves are never compared here.
        differ = !(Objects.equals(this.getGlamPoint(),original.getGlamPoint()) &&
        Objects.equals(this.getSiteAbbreviation(),original.getSiteAbbreviation()) && 
        Objects.equals(this.getSiteMaxAllowedTime(),original.getSiteMaxAllowedTime()) &&
        Objects.equals(this.getSiteMinAllowedTime(),original.getSiteMinAllowedTime()) &&
        Objects.equals(this.getSiteType(),original.getSiteType()) &&
        Objects.equals(this.getSiteBranchCode(),original.getSiteBranchCode()) &&
        Objects.equals(this.getSiteKeyPowerDownTime(),original.getSiteKeyPowerDownTime()) &&
        Objects.equals(this.getSiteMode(),original.getSiteMode()));
        
        return differ;
    }     

    @Override
    public int hashCode() {
        int hash = 0;
        // Uses only the id, giving 0 when it is null, which keeps it consistent with equals.
        hash += (sitePointId != null ? sitePointId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSite)) {
            return false;
        }
        GlamSite other = (GlamSite) object;
        // Ids are compared with String.equals, and all other fields are ignored. Two sites with
        // null ids count as equal.
        if ((this.sitePointId == null && other.sitePointId != null) || 
                (this.sitePointId != null && !this.sitePointId.equals(other.sitePointId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the id, so two sites with equal ids print the same.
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

    // Never returns null: a null field, which a null column can produce, reads as OPERATIONAL.
    public ICommonEnums.eSiteorAssetMode getSiteMode() {
        if (siteMode == null){
            return ICommonEnums.eSiteorAssetMode.OPERATIONAL;
        }
        return siteMode;
    }

    public void setSiteMode(ICommonEnums.eSiteorAssetMode siteMode) {
        // Null falls back to OPERATIONAL instead of being stored.
        if (siteMode == null){
            this.siteMode = ICommonEnums.eSiteorAssetMode.OPERATIONAL;
        }else{
            this.siteMode = siteMode;
        }
    }

    public GlamGenericReason getReason() {
        return reason;
    }

    public void setReason(GlamGenericReason reason) {
        this.reason = reason;
    }

    public String getSiteMaintenanceModeComment() {
        return siteMaintenanceModeComment;
    }

    public void setSiteMaintenanceModeComment(String siteMaintenanceModeComment) {
        this.siteMaintenanceModeComment = siteMaintenanceModeComment;
    }

    public Integer getGgrId() {
        return ggrId;
    }

    // Writes the ggr_id column that reason is read from. The reason already held in memory is not
    // refreshed by this call.
    public void setGgrId(Integer ggrId) {
        this.ggrId = ggrId;
    }

    public int getSiteMinAllowedTime() {
        return siteMinAllowedTime;
    }

    public void setSiteMinAllowedTime(int siteMinAllowedTime) {
        this.siteMinAllowedTime = siteMinAllowedTime;
    }
    
    public Integer getSiteAccessCount() {
		return siteAccessCount;
	}

	public void setSiteAccessCount(Integer siteAccessCount) {
		this.siteAccessCount = siteAccessCount;
	}
	
	public Boolean getInDisasterMode() {
		// Never null: a null field, which a null column can produce, reads as false.
		return inDisasterMode==null?false:inDisasterMode.booleanValue();
	}

	public void setInDisasterMode(Boolean inDisasterMode) {
		// Null input is stored as false, so the field only holds null if it was loaded that way.
		this.inDisasterMode = inDisasterMode==null?false:inDisasterMode.booleanValue();
	}
}
