/*
 * Embeds the two required ids of krf_user_role, usr_id and role_id, as the key of KrfUserRole.
 * Equality matches both fields, with null equal to null, and the hash is the sum of the two string
 * hashes.
 */
package com.elranix.krest.manager.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of krf_user_role: the user and the role.
 */
@Embeddable
public class KrfUserRolePK implements Serializable {

    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "usr_id")
    private String usrId;

    @Basic(optional = false)
    @Column(name = "role_id")
    private String roleId;

    public KrfUserRolePK() {
    }

    /**
     * User first, then role, which is the reverse of the KrfUserRole constructor's parameters.
     */
    public KrfUserRolePK(String usrId, String roleId) {
        this.usrId = usrId;
        this.roleId = roleId;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    @Override
    public int hashCode() {
        // The sum ignores order: usrId x with roleId y hashes the same as usrId y with roleId x.
        // equals still separates the two.
        int hash = 0;
        hash += (usrId != null ? usrId.hashCode() : 0);
        hash += (roleId != null ? roleId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof KrfUserRolePK)) {
            return false;
        }
        KrfUserRolePK other = (KrfUserRolePK) object;
        return ((usrId == null) ? other.usrId == null : usrId.equals(other.usrId))
                && ((roleId == null) ? other.roleId == null : roleId.equals(other.roleId));
    }

    @Override
    public String toString() {
        return "com.elranix.krest.manager.dbo.KrfUserRolePK[ usrId=" + usrId + ", roleId=" + roleId + " ]";
    }
}
