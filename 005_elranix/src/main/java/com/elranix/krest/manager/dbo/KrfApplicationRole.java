/*
 * Maps a row of krf_application_role, keyed by a string id that setId fills in through the
 * IPrimaryKey interface. Each role belongs to one application through the app_id join column. It
 * is the inverse side of the user assignments: their appRoleId field owns that link, so changing
 * krfUserApplicationCollection here writes nothing to the database. Equality and hashing use only
 * appRoleId.
 */
package com.elranix.krest.manager.dbo;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A role of an application (table krf_application_role): its name, the name shown to people and
 * the user assignments that use it.
 */
@Entity
@Table(name = "krf_application_role")
@XmlRootElement
public class KrfApplicationRole implements IPrimaryKey, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "app_role_id")
    private String appRoleId;

    @Column(name = "app_role_name")
    private String appRoleName;

    @Column(name = "app_role_human_name")
    private String appRoleHumanName;

    /**
     * The field is named appId but holds the whole KrfApplication, joined on app_id. The mapping
     * is optional, so a null here writes a null app_id.
     */
    @JoinColumn(name = "app_id", referencedColumnName = "app_id")
    @ManyToOne
    private KrfApplication appId;

    /**
     * This is the inverse side and is filled from KrfUserApplication.appRoleId when loaded. Adding
     * an element here alone does not create a row in krf_user_application.
     */
    @OneToMany(mappedBy = "appRoleId")
    private Collection<KrfUserApplication> krfUserApplicationCollection;

    public KrfApplicationRole() {
    }

    public KrfApplicationRole(String appRoleId) {
        this.appRoleId = appRoleId;
    }

    /**
     * Writes the same field as setAppRoleId, so code that only knows IPrimaryKey can set the key.
     */
    @Override
    public void setId(String id) {
        this.appRoleId = id;
    }

    public String getAppRoleId() {
        return appRoleId;
    }

    public void setAppRoleId(String appRoleId) {
        this.appRoleId = appRoleId;
    }

    public String getAppRoleName() {
        return appRoleName;
    }

    public void setAppRoleName(String appRoleName) {
        this.appRoleName = appRoleName;
    }

    public String getAppRoleHumanName() {
        return appRoleHumanName;
    }

    public void setAppRoleHumanName(String appRoleHumanName) {
        this.appRoleHumanName = appRoleHumanName;
    }

    public KrfApplication getAppId() {
        return appId;
    }

    public void setAppId(KrfApplication appId) {
        this.appId = appId;
    }

    /**
     * Kept out of XML so that writing a role does not also write every assignment, each of which
     * would write its role again through its appRoleId getter.
     */
    @XmlTransient
    public Collection<KrfUserApplication> getKrfUserApplicationCollection() {
        return krfUserApplicationCollection;
    }

    public void setKrfUserApplicationCollection(Collection<KrfUserApplication> krfUserApplicationCollection) {
        this.krfUserApplicationCollection = krfUserApplicationCollection;
    }

    @Override
    public int hashCode() {
        return appRoleId != null ? appRoleId.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof KrfApplicationRole)) {
            return false;
        }
        KrfApplicationRole other = (KrfApplicationRole) object;
        // A null id equals only another null id, so unsaved roles without an id all compare equal.
        return (this.appRoleId == null) ? other.appRoleId == null : this.appRoleId.equals(other.appRoleId);
    }

    @Override
    public String toString() {
        return "com.elranix.krest.manager.dbo.KrfApplicationRole[ appRoleId=" + appRoleId + " ]";
    }
}
