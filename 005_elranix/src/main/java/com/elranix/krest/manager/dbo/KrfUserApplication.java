/*
 * Maps one assignment row of krf_user_application, identified by the embedded three-part key of
 * application, user and role ids. Only that key supplies column values on insert and update. The
 * appRoleId and krfUser relations reuse the app_role_id and usr_id columns read-only, so setting
 * them writes nothing. KrfUser's collection maps by krfUser, and KrfApplicationRole's collection
 * maps by appRoleId.
 */
package com.elranix.krest.manager.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A role a user holds in an application (table krf_user_application). The key columns also join
 * the role (appRoleId) and the user (krfUser), read-only.
 */
@Entity
@Table(name = "krf_user_application")
@XmlRootElement
public class KrfUserApplication implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Must be set before persisting, since no other field writes app_id, usr_id or app_role_id.
     */
    @EmbeddedId
    protected KrfUserApplicationPK krfUserApplicationPK;

    /**
     * Named appRoleId but holds the role entity, loaded from the key's app_role_id. optional=false
     * declares the role required.
     */
    @JoinColumn(name = "app_role_id", referencedColumnName = "app_role_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private KrfApplicationRole appRoleId;

    @JoinColumn(name = "usr_id", referencedColumnName = "usr_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private KrfUser krfUser;

    public KrfUserApplication() {
    }

    public KrfUserApplication(KrfUserApplicationPK krfUserApplicationPK) {
        this.krfUserApplicationPK = krfUserApplicationPK;
    }

    /**
     * The arguments are application, user, role, in the same order as the KrfUserApplicationPK
     * constructor.
     */
    public KrfUserApplication(String appId, String usrId, String appRoleId) {
        this.krfUserApplicationPK = new KrfUserApplicationPK(appId, usrId, appRoleId);
    }

    public KrfUserApplicationPK getKrfUserApplicationPK() {
        return krfUserApplicationPK;
    }

    public void setKrfUserApplicationPK(KrfUserApplicationPK krfUserApplicationPK) {
        this.krfUserApplicationPK = krfUserApplicationPK;
    }

    public KrfApplicationRole getAppRoleId() {
        return appRoleId;
    }

    public void setAppRoleId(KrfApplicationRole appRoleId) {
        this.appRoleId = appRoleId;
    }

    /**
     * Kept out of XML so that a user written with its assignments is not written again from each
     * assignment.
     */
    @XmlTransient
    public KrfUser getKrfUser() {
        return krfUser;
    }

    public void setKrfUser(KrfUser krfUser) {
        this.krfUser = krfUser;
    }

    @Override
    public int hashCode() {
        // Identity is the key alone, so two assignments with the same three ids are equal even if
        // their relation fields differ.
        return krfUserApplicationPK != null ? krfUserApplicationPK.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof KrfUserApplication)) {
            return false;
        }
        KrfUserApplication other = (KrfUserApplication) object;
        return (this.krfUserApplicationPK == null) ? other.krfUserApplicationPK == null
                : this.krfUserApplicationPK.equals(other.krfUserApplicationPK);
    }

    @Override
    public String toString() {
        return "com.elranix.krest.manager.dbo.KrfUserApplication[ krfUserApplicationPK=" + krfUserApplicationPK + " ]";
    }
}
