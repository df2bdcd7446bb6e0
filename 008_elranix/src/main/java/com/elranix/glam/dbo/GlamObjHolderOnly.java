/*
 * Maps the glam_objholder table as a standalone entity. It carries only the object-holder columns
 * and the holder's access objects, without the user fields GlamObjholder inherits from KrfUser.
 * The row is identified by user_id, held in usrId, and both setUsrId and setId write it. A new
 * instance starts active. equals and hashCode depend on usrId alone, so an instance's hash changes
 * if the id is assigned after the instance has been put in a hash-based collection.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_objholder")
@PrimaryKeyJoinColumn(name = "user_id", referencedColumnName = "usr_id")
@XmlRootElement
public class GlamObjHolderOnly implements IPrimaryKey, Serializable {

	private static final long serialVersionUID = 1L;
	
	@Id
	@Basic(optional = false)
    @Column(name = "user_id")
	protected String usrId;
	    
    /**
     * This starts as TRUE, so a new holder saved without setting it is stored as active. The other
     * Boolean flags start null.
     */
    @Column(name = "objholder_active")
    private Boolean objholderActive = Boolean.TRUE;
    @Column(name = "objholder_is_owner")
    private Boolean objholderIsOwner;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "version")
    private Integer version;
    
    /**
     * This is the inverse side of the link kept by GlamAccessObject.objHolder. Cascade ALL carries
     * persist, merge and remove from this holder to every access object in the collection.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objHolder")
    private Collection<GlamAccessObject> glamAccessObjects;
    
    public GlamObjHolderOnly() {
    }

    public GlamObjHolderOnly(String usrId) {
        this();
        this.usrId = usrId;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }
    
    /**
     * Does the same as setUsrId, since both write the one key field.
     */
    public void setId(String id) {
    	this.usrId=id;
    }

	public Collection<GlamAccessObject> getGlamAccessObjects() {
		return glamAccessObjects;
	}

	public void setGlamAccessObjects(Collection<GlamAccessObject> glamAccessObjects) {
		this.glamAccessObjects = glamAccessObjects;
	}
	
	public Boolean getObjholderActive() {
		return objholderActive;
	}

	public void setObjholderActive(Boolean objholderActive) {
		this.objholderActive = objholderActive;
	}

	public Boolean getObjholderIsOwner() {
		return objholderIsOwner;
	}

	public void setObjholderIsOwner(Boolean objholderIsOwner) {
		this.objholderIsOwner = objholderIsOwner;
	}

	public Boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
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

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	@Override
    public int hashCode() {
        int hash = 0;
        // A null id hashes to 0, so every instance without an id has the same hash.
        hash += (usrId != null ? usrId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamObjHolderOnly)) {
            return false;
        }
        GlamObjHolderOnly other = (GlamObjHolderOnly) object;
        // When both ids are null, neither test matches and the two instances compare equal.
        // Otherwise they are equal only when the ids are equal strings.
        if ((this.usrId == null && other.usrId != null) || (this.usrId != null && !this.usrId.equals(other.usrId))) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamObjHolderOnly[ userId=" + usrId + " ]";
    }

}
