/*
 * Maps a row of krf_role: a string role_id, filled through the IPrimaryKey setId call, and a
 * role_name column. It holds no link to users. Pairing users with roles is done by the separate
 * krf_user_role key, which stores only the two ids. Equality and hashing rest on roleId alone.
 */
package com.elranix.krest.manager.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A role users can be given directly (table krf_role), looked up by name.
 */
@Entity
@Table(name = "krf_role")
@XmlRootElement
public class KrfRole implements IPrimaryKey, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "role_id")
    private String roleId;

    @Column(name = "role_name")
    private String roleName;

    public KrfRole() {
    }

    /**
     * Writes the same field as setRoleId.
     */
    @Override
    public void setId(String id) {
        this.roleId = id;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    @Override
    public int hashCode() {
        // A null roleId hashes to 0, which is consistent with equals treating two null ids as
        // equal.
        return roleId != null ? roleId.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof KrfRole)) {
            return false;
        }
        KrfRole other = (KrfRole) object;
        // Instances without a roleId are all equal to each other, so a hash set holds at most one
        // unsaved role until setId has run.
        return (this.roleId == null) ? other.roleId == null : this.roleId.equals(other.roleId);
    }

    @Override
    public String toString() {
        return "com.elranix.krest.manager.dbo.KrfRole[ roleId=" + roleId + " ]";
    }
}
