/*
 * JPA entity for table glam_his_systemuser_role whose only state is a composite key of his_id and
 * role_id, held in an embedded GlamHisSystemuserRolePK. Each row records one pairing of those two
 * values, so the same pair cannot be stored twice. Equality and hashing defer to the key object.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * System user role History
 */
@Entity
@Table(name = "glam_his_systemuser_role")
@XmlRootElement
@NamedQueries({
    // Key parts are reached in JPQL through the embedded field path, such as
    // g.glamHisSystemuserRolePK.hisId, not as top-level fields; findByHisId binds a long.
    @NamedQuery(name = "GlamHisSystemuserRole.findAll", query = "SELECT g FROM GlamHisSystemuserRole g")
    , @NamedQuery(name = "GlamHisSystemuserRole.findByHisId", query = "SELECT g FROM GlamHisSystemuserRole g WHERE g.glamHisSystemuserRolePK.hisId = :hisId")
    , @NamedQuery(name = "GlamHisSystemuserRole.findByRoleId", query = "SELECT g FROM GlamHisSystemuserRole g WHERE g.glamHisSystemuserRolePK.roleId = :roleId")
    })
public class GlamHisSystemuserRole implements Serializable {

    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected GlamHisSystemuserRolePK glamHisSystemuserRolePK;

    // Required by JPA for loading; the key stays null until the provider or the setter fills it.
    public GlamHisSystemuserRole() {
    }

    public GlamHisSystemuserRole(GlamHisSystemuserRolePK glamHisSystemuserRolePK) {
        this.glamHisSystemuserRolePK = glamHisSystemuserRolePK;
    }

    // Builds a new key object from the two parts.
    public GlamHisSystemuserRole(long hisId, String roleId) {
        this.glamHisSystemuserRolePK = new GlamHisSystemuserRolePK(hisId, roleId);
    }

    public GlamHisSystemuserRolePK getGlamHisSystemuserRolePK() {
        return glamHisSystemuserRolePK;
    }

    public void setGlamHisSystemuserRolePK(GlamHisSystemuserRolePK glamHisSystemuserRolePK) {
        this.glamHisSystemuserRolePK = glamHisSystemuserRolePK;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the key's own hashCode, or 0 when there is no key.
        hash += (glamHisSystemuserRolePK != null ? glamHisSystemuserRolePK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisSystemuserRole)) {
            return false;
        }
        GlamHisSystemuserRole other = (GlamHisSystemuserRole) object;
        if ((this.glamHisSystemuserRolePK == null && other.glamHisSystemuserRolePK != null) || (this.glamHisSystemuserRolePK != null && !this.glamHisSystemuserRolePK.equals(other.glamHisSystemuserRolePK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamHisSystemuserRole[ glamHisSystemuserRolePK=" + glamHisSystemuserRolePK + " ]";
    }
    
}
