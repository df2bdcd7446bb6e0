/*
 * Maps the same glam_access_object_key table as the full key entity but holds only the id and the
 * key box number, so loading it selects just those two columns. Equality, hashing and toString
 * depend only on accessObjectId.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Minimal version of the AccessObjectKey entity
 * @see GlamAccessObjectKeyOnly
 */
@Entity
@Table(name = "glam_access_object_key")
@PrimaryKeyJoinColumn(name = "access_object_id", referencedColumnName = "access_object_id")
@XmlRootElement
public class GlamAccessObjectKeyMinimal implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Declared here because this class has no entity superclass. It is the same column the full
     * entity uses, so both classes can load one row by one id.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "access_object_id")
    protected String accessObjectId;
    
    @Column(name = "key_box_no")
    private String keyBoxNo;

    /**
     * The persistence provider needs this no-argument constructor to create the instance before it
     * fills the fields.
     */
    public GlamAccessObjectKeyMinimal() {
    }

    public GlamAccessObjectKeyMinimal(String accessObjectId) {
        this();
        this.accessObjectId = accessObjectId;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public String getKeyBoxNo() {
        return keyBoxNo;
    }

    public void setKeyBoxNo(String keyBoxNo) {
        this.keyBoxNo = keyBoxNo;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A null id gives 0; otherwise the result is the id's String hash.
        hash += (accessObjectId != null ? accessObjectId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamAccessObjectKeyMinimal)) {
            return false;
        }
        GlamAccessObjectKeyMinimal other = (GlamAccessObjectKeyMinimal) object;
        // Two instances with null ids compare equal; an instance with a null id never equals one
        // with an id.
        if ((this.accessObjectId == null && other.accessObjectId != null) || (this.accessObjectId != null && !this.accessObjectId.equals(other.accessObjectId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamAccessObjectKeyMinimal[ accessObjectId=" + accessObjectId + " ]";
    }
    
}
