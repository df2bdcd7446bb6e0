/*
 * Embeds the three id columns that together identify an assignment row: application, user and
 * application role, each a required string. Equality compares all three pairwise, with null equal
 * to null, and the hash is the sum of the three string hashes. It serves as the key of
 * KrfUserApplication, so an instance must not change while it is stored in a hash-based
 * collection.
 */
package com.elranix.krest.manager.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of krf_user_application: the application, the user and the application role.
 */
@Embeddable
public class KrfUserApplicationPK implements Serializable {

    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "app_id")
    private String appId;

    @Basic(optional = false)
    @Column(name = "usr_id")
    private String usrId;

    @Basic(optional = false)
    @Column(name = "app_role_id")
    private String appRoleId;

    public KrfUserApplicationPK() {
    }

    public KrfUserApplicationPK(String appId, String usrId, String appRoleId) {
        this.appId = appId;
        this.usrId = usrId;
        this.appRoleId = appRoleId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public String getAppRoleId() {
        return appRoleId;
    }

    public void setAppRoleId(String appRoleId) {
        this.appRoleId = appRoleId;
    }

    @Override
    public int hashCode() {
        // Summing is order-insensitive: ids a, b, c and c, b, a give the same hash. equals still
        // tells them apart, so only collisions increase. int addition wraps on overflow, which
        // changes the number but not its consistency with equals.
        int hash = 0;
        hash += (appId != null ? appId.hashCode() : 0);
        hash += (usrId != null ? usrId.hashCode() : 0);
        hash += (appRoleId != null ? appRoleId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof KrfUserApplicationPK)) {
            return false;
        }
        KrfUserApplicationPK other = (KrfUserApplicationPK) object;
        return same(appId, other.appId) && same(usrId, other.usrId) && same(appRoleId, other.appRoleId);
    }

    /**
     * Null-safe comparison: two nulls match, and a null does not match a value.
     */
    private static boolean same(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "com.elranix.krest.manager.dbo.KrfUserApplicationPK[ appId=" + appId + ", usrId=" + usrId + ", appRoleId=" + appRoleId + " ]";
    }
}
