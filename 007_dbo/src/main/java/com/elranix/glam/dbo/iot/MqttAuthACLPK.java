/*
 * Composite key whose three String parts all take part in equals and hashCode. Hibernate therefore
 * treats two key objects built from the same mountpoint, client id and user name as the same row.
 */
package com.elranix.glam.dbo.iot;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of vmq_auth_acl: mountpoint, client id and user name.
 */
@Embeddable
public class MqttAuthACLPK implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each part is declared non-optional, though the constructors and setters accept null.
     */
    @Basic(optional = false)
    @Column(name = "mountpoint")
    private String mountpoint;

    @Basic(optional = false)
    @Column(name = "client_id")
    private String clientId;

    @Basic(optional = false)
    @Column(name = "username")
    private String username;

    public MqttAuthACLPK() {
    }

    public MqttAuthACLPK(String mountpoint, String clientId, String username) {
        this.mountpoint = mountpoint;
        this.clientId = clientId;
        this.username = username;
    }

    public String getMountpoint() {
        return mountpoint;
    }

    public void setMountpoint(String mountpoint) {
        this.mountpoint = mountpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof MqttAuthACLPK)) {
            return false;
        }
        MqttAuthACLPK other = (MqttAuthACLPK) object;
        // Each field is compared null-safely: two nulls match, a null and a value do not, and
        // strings compare with equals, so case matters.
        if (this.mountpoint == null ? other.mountpoint != null : !this.mountpoint.equals(other.mountpoint)) {
            return false;
        }
        if (this.clientId == null ? other.clientId != null : !this.clientId.equals(other.clientId)) {
            return false;
        }
        if (this.username == null ? other.username != null : !this.username.equals(other.username)) {
            return false;
        }
        // Reached only when all three fields match.
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields in the same order as equals, so equal keys get equal hashes.
        // A null part adds 0, so with all parts null the hash is 7·31 = 217, then 6727, then
        // 208537.
        int hash = 7;
        hash = 31 * hash + (mountpoint != null ? mountpoint.hashCode() : 0);
        hash = 31 * hash + (clientId != null ? clientId.hashCode() : 0);
        hash = 31 * hash + (username != null ? username.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.iot.MqttAuthACLPK[ mountpoint=" + mountpoint + ", clientId=" + clientId + ", username=" + username + " ]";
    }
}
