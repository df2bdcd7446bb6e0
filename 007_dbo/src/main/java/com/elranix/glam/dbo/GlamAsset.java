/*
 * Maps one row of the glam_asset table to a JPA entity: a named asset with an RF identifier, a
 * stored geometry point, a state string, a type, and audit columns for creation, change, approval
 * and soft deletion. The plain id columns (type_id, created_by, last_changed_by, deleted_by,
 * approved_by) are written through the Integer and String fields. The associations over those same
 * columns are read-only, so a stored link changes only when the id field is set. Devices and site
 * links are loaded lazily and cascade every operation from the asset. Longitude and latitude are
 * transient and never stored; coordinates is the persisted position.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.dbo.iot.Device;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "glam_asset")

public class GlamAsset implements Serializable {
    

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "asset_id")
    private Integer id;
    @Column(name = "asset_rf_id")
    private Long rfId;
    @Column(name = "asset_name")
    private String name;
    @Column(name = "asset_description")
    private String description;
    
    /**
     * Mapped through the named Hibernate Spatial geometry user type instead of a plain column
     * type, and marked as large-object data.
     */
    @Lob
    @Column(name = "asset_coordinates")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point coordinates;

    /**
     * New instances start as DISCOVERED; a value loaded from the table replaces this default.
     */
    @Column(name = "asset_state")
    private String state  = "DISCOVERED";
    @Column(name = "type_id")
    private Integer typeId;
    /**
     * Soft-delete flag that starts false. The accessors below keep it from surfacing as null even
     * when the column holds NULL.
     */
    @Column(name = "is_deleted")
    private Boolean isDeleted = false;
    @Column(name = "deleted_on")
    private Date deletedOn;
    @Column(name = "deleted_by")
    private String deletedById;
    @Column(name = "created_on")
    private Date createdOn;
    @Column(name = "created_by")
    private String createdById;
    /**
     * Hibernate never inserts or updates this column, so its value only comes from the database on
     * load, and the class has no setter for it.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedById;
    @Column(name = "approved_on")
    private Date approvedOn;
    @Column(name = "approved_by")
    private String approvedById; 
    @Column(name = "created_by_key_id")
    private String createdByKeyId; 
    @Column(name = "created_by_key_serial")
    private Integer createdByKeySerial;
    
    /**
     * Separate column for an RF id kept under the deleted name. Nothing in this class copies rfId
     * into it; it changes only through setPreDeletionRfId.
     */
    @Column(name = "asset_rf_id_deleted")
    private Long preDeletionRfId;
    
    /**
     * Inverse side: the foreign key belongs to Device's glamAsset mapping, so adding a device to
     * this collection alone does not link it. Cascade ALL makes persist, merge and remove on the
     * asset apply to the loaded devices too.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAsset", fetch = FetchType.LAZY)
    private Collection<Device> devices;
    
    /**
     * Same inverse, lazy, cascading arrangement as devices, owned by GlamSiteAsset's glamAsset
     * mapping.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAsset", fetch = FetchType.LAZY)
    private Collection<GlamSiteAsset> sites;
    
    
    /**
     * Transient fields are never read from or written to the table. They hold values only for the
     * life of this object and are not derived from coordinates.
     */
    @Transient
    private Double longitude;
    @Transient
    private Double latitude;
    
    
    //Foreign Keys    
    @JoinColumn(name = "type_id", referencedColumnName = "type_id", insertable = false, updatable = false, nullable = true)
    @OneToOne(optional = true)    
    GlamAssetType assetType;
    /**
     * Read-only join of created_by to BaseUserOnly's usr_id. NotFoundAction.IGNORE makes an id
     * with no matching row load as null instead of failing.
     */
    @JoinColumn(name = "created_by", referencedColumnName = "usr_id", insertable = false, updatable = false, nullable = true)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected BaseUserOnly createdBy;             
    /**
     * The three GlamSystemuser links below join on user_id with the same read-only,
     * ignore-if-missing rule; only the matching *ById strings reach the table.
     */
    @JoinColumn(name = "last_changed_by", referencedColumnName = "user_id", insertable = false, updatable = false, nullable = true)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamSystemuser updatedBy;
    @JoinColumn(name = "deleted_by", referencedColumnName = "user_id", insertable = false, updatable = false, nullable = true)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamSystemuser deletedBy;
    @JoinColumn(name = "approved_by", referencedColumnName = "user_id", insertable = false, updatable = false, nullable = true)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamSystemuser approvedBy;
    
    
    //Getters
    public Integer getId() {
        return id;
    }
    public Long getRfId() {
        return rfId;
    }
    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
    public Point getCoordinates() {
        return coordinates;
    }
    public String getState() {
        return state;
    }
    public Integer getTypeId() {
        return typeId;
    }
    /**
     * Turns a null field into false, so callers never get null here.
     */
    public Boolean getIsDeleted() {
        return isDeleted == null ? false : isDeleted;
    }
    public Date getCreatedOn(){
        return createdOn;
    }
    public String getCreatedById(){
        return createdById;
    }
    public Date getApprovedOn(){
        return approvedOn;
    }
    public String getApprovedById(){
        return approvedById;
    }
    public Date getDeletedOn() {
        return deletedOn;
    }
    public String getDeletedById() {
        return deletedById;
    }
    public Date getLastChangedOn() {
        return lastChangedOn;
    }
    public String getLastChangedById() {
        return lastChangedById;
    }
    public Long getPreDeletionRfId() {
        return preDeletionRfId;
    }

    public GlamAssetType getAssetType() {
        return assetType;
    }
    /**
     * Association accessors drop the get prefix. They return what Hibernate loaded, or null when
     * the joined row was missing.
     */
    public BaseUserOnly createdBy() {
        return createdBy;
    }
    public GlamSystemuser updatedBy() {
        return updatedBy;
    }
    public GlamSystemuser deletedBy() {
        return deletedBy;
    }
    public GlamSystemuser approvedBy() {
        return approvedBy;
    }

    /**
     * Returns only what setLongitude stored on this instance; getLatitude works the same way.
     */
    public Double getLongitude() {
        return longitude;
    }
    public Double getLatitude() {
        return latitude;
    }
    public String getCreatedByKeyId(){
        return createdByKeyId;
    }
    public Integer getCreatedByKeySerial(){
        return createdByKeySerial;
    }
    
    //Setters
    public void setId(Integer value){
        id = value;
    }    
    public void setRfId(Long value){
        rfId = value;
    }    
    public void setName(String value){
        name = value;
    }    
    public void setDescription(String value){
        description = value;
    }    
    public void setCoordinates(Point value){
        coordinates = value;        
    }    
    public void setState(String value){
        state = value;
    }    
    public void setTypeId(Integer value){
        typeId = value;
    }    
    public void setPreDeletionRfId(Long preDeletionRfId) {
        this.preDeletionRfId = preDeletionRfId;
    }

    /**
     * Null becomes false, keeping the flag non-null for the getter and for the next insert or
     * update.
     */
    public void setIsDeleted(Boolean value){
        if(value == null)
            isDeleted = false;
        else
            isDeleted = value;
    }    
    public void setCreatedOn(Date value){
        createdOn = value;
    }
    public void setCreatedById(String value){
        createdById = value;
    }
    public void setApprovedOn(Date value){
        approvedOn = value;
    }
    public void setApprovedById(String value){
        approvedById = value;
    }
    public void setDeletedOn(Date value){
        deletedOn = value;
    }
    public void setDeletedById(String value){
        deletedById = value;
    }
    /**
     * No setter for lastChangedOn exists, since that column is never written from this entity.
     */
    public void setLastChangedById(String value){
        lastChangedById = value;
    }
    
    public void setAssetType(GlamAssetType value) {
        assetType = value;
    }
    /**
     * Setting an association changes only the in-memory object, because its column is neither
     * insertable nor updatable here. To change the stored link, set the matching *ById field, e.g.
     * setCreatedById.
     */
    public void setCreatedBy(BaseUserOnly value) {
        createdBy = value;
    }
    public void setUpdatedBy(GlamSystemuser value) {
        updatedBy = value;
    }
    public void setDeletedBy(GlamSystemuser value) {
        deletedBy = value;
    }
    public void setApprovedBy(GlamSystemuser value) {
        approvedBy = value;
    }
    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }
    public void setCreatedByKeyId(String createdByKeyId){
        this.createdByKeyId = createdByKeyId;
    }

    public void setCreatedByKeySerial(Integer createdByKeySerial){
        this.createdByKeySerial = createdByKeySerial;
    }
    

    /**
     * Lazy collection: it is filled on first access, which needs an open Hibernate session.
     */
    public Collection<Device> getDevices() {
        return devices;
    }

    public void setDevices(Collection<Device> devices) {
        this.devices = devices;
    }

    public Collection<GlamSiteAsset> getSites() {
        return sites;
    }

    public void setSites(Collection<GlamSiteAsset> sites) {
        this.sites = sites;
    }



    public GlamAsset() {
    }

    /**
     * The hash is the id's hash, or 0 while id is null. IDENTITY assigns the id on insert, so a
     * new asset's hash changes once it is saved; keep unsaved instances out of hash-based sets
     * across a save.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    /**
     * Two assets are equal when both ids are null or both ids are equal. For example, two unsaved
     * assets match, ids 5 and 5 match, and ids 5 and 6 do not. Subclass instances also pass the
     * instanceof check.
     */
    @Override
    public boolean equals(Object object) {
        
        if (!(object instanceof GlamAsset)) {
            return false;
        }
        GlamAsset other = (GlamAsset) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    /**
     * Prints only the class name and id, e.g. id 12 ends in "GlamAsset[ id=12 ]".
     */
    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamAsset[ id=" + id + " ]";
    }
    
}
