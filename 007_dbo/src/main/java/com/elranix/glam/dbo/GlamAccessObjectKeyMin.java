/*
 * Maps four columns of glam_access_object_key (the id, box number, owner flag and deleted flag) as
 * a standalone entity with its own @Id and no parent join, so these can be loaded without the
 * other key columns. Identity again rests on accessObjectId alone.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "glam_access_object_key")
public class GlamAccessObjectKeyMin implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "access_object_id")
    protected String accessObjectId;
    @Column(name = "key_box_no")
    private String keyBoxNo;
    @Column(name = "key_is_owner")
    private Boolean keyIsOwner;
    /**
     * Unlike the full entity, there is no false default here, so a new instance holds null.
     */
    @Column(name = "is_deleted")
    private Boolean isDeleted;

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

    public Boolean getKeyIsOwner() {
        return keyIsOwner;
    }

    public void setKeyIsOwner(Boolean keyIsOwner) {
        this.keyIsOwner = keyIsOwner;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * A null id gives 41*5 + 0 = 205; otherwise the result is 205 plus the id's hash, wrapping on
     * int overflow.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 41 * hash + (this.accessObjectId != null ? this.accessObjectId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses getClass() rather than instanceof, so an instance of any subclass is never equal to
        // a plain GlamAccessObjectKeyMin. Two objects with null ids are equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GlamAccessObjectKeyMin other = (GlamAccessObjectKeyMin) obj;
        if ((this.accessObjectId == null) ? (other.accessObjectId != null) : !this.accessObjectId.equals(other.accessObjectId)) {
            return false;
        }
        return true;
    }

}
