/*
 * Maps one row of krf_user_role, an assignment of a role to a user that consists of nothing but
 * its embedded key. Unlike KrfUserApplication, it has no relation fields, so the user and role
 * entities must be looked up by the ids in the key. Equality and hashing delegate to the key.
 */
package com.elranix.krest.manager.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A role given to a user (table krf_user_role).
 */
@Entity
@Table(name = "krf_user_role")
@XmlRootElement
public class KrfUserRole implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    protected KrfUserRolePK krfUserRolePK;

    public KrfUserRole() {
    }

    /**
     * The parameters come as role then user, but KrfUserRolePK takes user then role. This call
     * swaps them, so check the order when adding constructors or calling either one.
     */
    public KrfUserRole(String roleId, String usrId) {
        this.krfUserRolePK = new KrfUserRolePK(usrId, roleId);
    }

    public KrfUserRolePK getKrfUserRolePK() {
        return krfUserRolePK;
    }

    public void setKrfUserRolePK(KrfUserRolePK krfUserRolePK) {
        this.krfUserRolePK = krfUserRolePK;
    }

    @Override
    public int hashCode() {
        return krfUserRolePK != null ? krfUserRolePK.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof KrfUserRole)) {
            return false;
        }
        KrfUserRole other = (KrfUserRole) object;
        // Two roles without a key compare equal.
        return (this.krfUserRolePK == null) ? other.krfUserRolePK == null : this.krfUserRolePK.equals(other.krfUserRolePK);
    }

    @Override
    public String toString() {
        return "com.elranix.krest.manager.dbo.KrfUserRole[ krfUserRolePK=" + krfUserRolePK + " ]";
    }
}
