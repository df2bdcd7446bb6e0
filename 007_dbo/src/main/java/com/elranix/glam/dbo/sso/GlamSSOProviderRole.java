/*
 * Represents one glam_sso_provider_role row as a JPA entity, linking a provider setting row
 * (ps_id) to an application role (app_role_id) and carrying a pr_map_role string. Each foreign key
 * is mapped twice: once as a plain field that JPA writes, and once as a read-only association that
 * JPA fills from the same column on load. Equality and hashing rest on the generated prId alone.
 */
package com.elranix.glam.dbo.sso;

import com.elranix.krest.manager.dbo.KrfApplicationRole;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "glam_sso_provider_role")
public class GlamSSOProviderRole implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * IDENTITY lets the database assign the key at insert, so prId stays null on a new instance
     * until the row is written.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "pr_id")
    private Integer prId;
    /**
     * This is the writable copy of ps_id, so changing this field, not ssoProviderSetting, is what
     * moves the role to another setting row.
     */
    @Column(name = "ps_id")
    private Integer psId;
    @Column(name = "app_role_id")
    private String appRoleId;
    @Column(name = "pr_map_role")
    private String mapRole;
    /**
     * JPA never writes this column, so setLastChangedOn only alters the in-memory value, and the
     * stored value is whatever the database holds.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    
    /**
     * This is a read-only view of ps_id, and the same holds for app_role_id below: assigning an
     * object here leaves the stored column unchanged, and optional=true lets the association be
     * null.
     */
    @JoinColumn(name = "ps_id", referencedColumnName = "ps_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    private GlamSSOProviderSetting ssoProviderSetting;
    
    @JoinColumn(name = "app_role_id", referencedColumnName = "app_role_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    private KrfApplicationRole glamApplicationRole;
    

    public Integer getPrId() {
        return prId;
    }

    public void setPrId(Integer prId) {
        this.prId = prId;
    }

    public Integer getPsId() {
        return psId;
    }

    public void setPsId(Integer psId) {
        this.psId = psId;
    }

    public String getAppRoleId() {
        return appRoleId;
    }

    public void setAppRoleId(String appRoleId) {
        this.appRoleId = appRoleId;
    }

    public GlamSSOProviderSetting getSsoProviderSetting() {
        return ssoProviderSetting;
    }

    public void setSsoProviderSetting(GlamSSOProviderSetting ssoProviderSetting) {
        this.ssoProviderSetting = ssoProviderSetting;
    }

    public String getMapRole() {
        return mapRole;
    }

    public void setMapRole(String mapRole) {
        this.mapRole = mapRole;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public KrfApplicationRole getGlamApplicationRole() {
        return glamApplicationRole;
    }

    public void setGlamApplicationRole(KrfApplicationRole glamApplicationRole) {
        this.glamApplicationRole = glamApplicationRole;
    }

    @Override
    public int hashCode() {
        // The result is 97 * 7 plus the prId hash: 679 while prId is null and 684 once prId is 5,
        // so the value shifts when the insert assigns the key.
        int hash = 7;
        hash = 97 * hash + (this.prId != null ? this.prId.hashCode() : 0);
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GlamSSOProviderRole other = (GlamSSOProviderRole) obj;
        // Integer references are compared first, then equals. Two separate Integer objects holding
        // 5 still match, two null keys match, and one null key against a set key fails.
        if (this.prId != other.prId && (this.prId == null || !this.prId.equals(other.prId))) {
            return false;
        }
        return true;
    }
}
