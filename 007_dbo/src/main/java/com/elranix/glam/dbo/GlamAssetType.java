/*
 * Maps glam_asset_type rows: a named asset type with a soft-delete flag and audit columns,
 * referenced by GlamAsset through type_id. Equality and hashing follow the generated id, and the
 * deleted flag is never null through its accessors. The creator appears both as a raw id string
 * and as a read-only join to GlamSystemuser by user_id.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "glam_asset_type")

public class GlamAssetType implements Serializable {


    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "type_id")
    private Integer id;
    @Column(name = "type_name")
    private String name;    
    /**
     * Starts false on new instances. The setter turns null into false, and the getter reads a NULL
     * column as false.
     */
    @Column(name = "is_deleted")
    private Boolean isDeleted = false;
    @Column(name = "created_on")
    private Date createdOn;
    @Column(name = "created_by")
    private String createdById;
    /**
     * Hibernate never inserts or updates this column. A value given to setLastChangedOn stays in
     * memory only, and the next load replaces it with the database value.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedById;
    @Column(name = "deleted_on")
    private Date deletedOn;
    @Column(name = "deleted_by")
    private String deletedById;
        
    
    
            
    //Foreign Keys    
    
    @JoinColumn(name = "created_by", referencedColumnName = "user_id", insertable = false, updatable = false, nullable = true)
    @OneToOne(optional = true)
    protected GlamSystemuser createdBy;
    
    
    
    //Getters
    public Integer getId() {
        return id;
    }
    public String getName() {
        return name;
    } 
    public Boolean getIsDeleted() {
        return isDeleted == null ? false : isDeleted;
    }  
    public Date getCreatedOn(){
        return createdOn;
    }
    public String getCreatedById(){
        return createdById;
    }
    public Date getLastChangedOn() {
        return lastChangedOn;
    }
    public String getLastChangedById() {
        return lastChangedById;
    }
    public Date getDeletedOn() {
        return deletedOn;
    }
    public String getDeletedById() {
        return deletedById;
    }
    /**
     * Uses the same prefix-free naming as GlamAsset's association accessors. setCreatedById, not
     * setCreatedBy, changes the stored created_by column.
     */
    public GlamSystemuser createdBy() {
        return createdBy;
    }

    
    //Setters
    public void setId(Integer value){
        id = value;
    }    
    public void setName(String value){
        name = value;
    } 
    /**
     * Null becomes false, so the field stays non-null for getIsDeleted and for the next write.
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
    public void setLastChangedOn(Date value){
        lastChangedOn = value;
    }
    public void setLastChangedById(String value){
        lastChangedById = value;
    }
    public void setDeletedOn(Date value){
        deletedOn = value;
    }
    public void setDeletedById(String value){
        deletedById = value;
    }
    
    public void setCreatedBy(GlamSystemuser value) {
        createdBy = value;
    }
    

    
    
    
    
    public GlamAssetType() {
    }

    /**
     * The hash is the id's hash, or 0 while id is null; for example, id 7 gives 7, since an
     * Integer hashes to its own value.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    /**
     * Two types are equal when both ids are null or both ids are equal, so any two unsaved types
     * compare equal.
     */
    @Override
    public boolean equals(Object object) {
        
        if (!(object instanceof GlamAssetType)) {
            return false;
        }
        GlamAssetType other = (GlamAssetType) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    /**
     * Prints only the class name and id, e.g. id 3 ends in "GlamAssetType[ id=3 ]".
     */
    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamAssetType[ id=" + id + " ]";
    }
    
}
