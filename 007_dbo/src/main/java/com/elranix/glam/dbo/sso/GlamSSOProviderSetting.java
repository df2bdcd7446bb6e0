/*
 * Represents one glam_sso_provider_setting row as a JPA entity. The row holds an enable flag, a
 * name and realm, a set of ps_map_* strings, entity ids, certificate text, login and logout URLs
 * with their response URLs, an application URL and a logout-from-idp flag. The row links to a
 * GlamSSOProvider through provider_id, which is mapped both as the writable providerId and as a
 * lazy read-only association. The key psId comes from the database, and equals and hashCode use
 * only that key. Every field is reached through a getter and setter pair that assigns without
 * checks.
 */
package com.elranix.glam.dbo.sso;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "glam_sso_provider_setting")
public class GlamSSOProviderSetting implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * IDENTITY generation leaves psId null on a new instance until the database inserts the row
     * and returns the key.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ps_id")
    private Integer psId;
    /**
     * This is the writable provider_id column, and changing it is what moves this setting to
     * another provider, because the ssoProvider association is read-only.
     */
    @Column(name = "provider_id")
    private Integer providerId;
    /**
     * The Boolean flags here and below are wrapper types, so a NULL column reads back as null, and
     * unboxing that null into a boolean throws NullPointerException.
     */
    @Column(name = "ps_is_enabled")
    private Boolean providerEnabled;
    @Column(name = "ps_name")
    private String providerName;
    @Column(name = "ps_realm")
    private String providerRealm;
    /**
     * The ps_map_* strings, including providerMapRole and providerMapGuid further down, are stored
     * exactly as given, with no check in this class.
     */
    @Column(name = "ps_map_username")
    private String providerMapUsername;
    @Column(name = "ps_map_firstname")
    private String providerMapFirstname;
    @Column(name = "ps_map_lastname")
    private String providerMapLastname;
    @Column(name = "ps_map_email")
    private String providerMapEmail;
    @Column(name = "ps_map_role")
    private String providerMapRole;
    @Column(name = "ps_map_guid")
    private String providerMapGuid;
    @Column(name = "ps_use_roles")
    private Boolean providerUseRoles;
    @Column(name = "ps_sso_glam_entity_id")
    private String providerGlamEntityId;
    @Column(name = "ps_sso_idp_entity_id")
    private String providerIdpEntityId;
    /**
     * The certificate is held as a plain String column, and no parsing or format check happens
     * here.
     */
    @Column(name = "ps_sso_idp_public_cert")
    private String providerIdpPublicCertificate;
    
    /**
     * Each URL is a free String, and this entity neither validates nor normalizes any of them.
     */
    @Column(name = "ps_sso_login_url")
    private String providerLoginURL;
    @Column(name = "ps_sso_login_url_response")
    private String providerLoginURLResponse;
    @Column(name = "ps_sso_logout_url")
    private String providerLogoutURL;
    @Column(name = "ps_sso_logout_url_response")
    private String providerLogoutURLResponse;

    @Column(name = "ps_sso_application_url")
    private String providerApplicationURL;
    
    @Column(name = "ps_logout_from_idp")
    private Boolean providerLogoutFromIdp;
    
    /**
     * Because the column is not insertable or updatable, JPA leaves it alone on every write and
     * only reads back what the database holds.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    
    /**
     * This association shares provider_id with providerId but is read-only. LAZY asks for the
     * GlamSSOProvider to be loaded only on first access, and optional=true lets it be null.
     */
    @JoinColumn(name = "provider_id", referencedColumnName = "provider_id", insertable = false, updatable = false)
    @OneToOne(optional = true, fetch = FetchType.LAZY)
    private GlamSSOProvider ssoProvider;

    /**
     * The getter returns null before insert, and equals and hashCode depend on this value.
     */
    public Integer getPsId() {
        return psId;
    }

    public void setPsId(Integer psId) {
        this.psId = psId;
    }

    public Integer getProviderId() {
        return providerId;
    }

    /**
     * Saving after this call updates provider_id, but this setter does not touch the ssoProvider
     * field.
     */
    public void setProviderId(Integer providerId) {
        this.providerId = providerId;
    }

    public Boolean getProviderEnabled() {
        return providerEnabled;
    }

    public void setProviderEnabled(Boolean providerEnabled) {
        this.providerEnabled = providerEnabled;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderRealm() {
        return providerRealm;
    }

    public void setProviderRealm(String providerRealm) {
        this.providerRealm = providerRealm;
    }

    public String getProviderMapUsername() {
        return providerMapUsername;
    }

    public void setProviderMapUsername(String providerMapUsername) {
        this.providerMapUsername = providerMapUsername;
    }

    public String getProviderMapFirstname() {
        return providerMapFirstname;
    }

    public void setProviderMapFirstname(String providerMapFirstname) {
        this.providerMapFirstname = providerMapFirstname;
    }

    public String getProviderMapLastname() {
        return providerMapLastname;
    }

    public void setProviderMapLastname(String providerMapLastname) {
        this.providerMapLastname = providerMapLastname;
    }

    public String getProviderMapEmail() {
        return providerMapEmail;
    }

    public void setProviderMapEmail(String providerMapEmail) {
        this.providerMapEmail = providerMapEmail;
    }

    public Boolean getProviderUseRoles() {
        return providerUseRoles;
    }

    public void setProviderUseRoles(Boolean providerUseRoles) {
        this.providerUseRoles = providerUseRoles;
    }

    public String getProviderGlamEntityId() {
        return providerGlamEntityId;
    }

    public void setProviderGlamEntityId(String providerGlamEntityId) {
        this.providerGlamEntityId = providerGlamEntityId;
    }

    public String getProviderIdpEntityId() {
        return providerIdpEntityId;
    }

    public void setProviderIdpEntityId(String providerIdpEntityId) {
        this.providerIdpEntityId = providerIdpEntityId;
    }

    public String getProviderIdpPublicCertificate() {
        return providerIdpPublicCertificate;
    }

    public void setProviderIdpPublicCertificate(String providerIdpPublicCertificate) {
        this.providerIdpPublicCertificate = providerIdpPublicCertificate;
    }

  
    public String getProviderLoginURL() {
        return providerLoginURL;
    }

    public void setProviderLoginURL(String providerLoginURL) {
        this.providerLoginURL = providerLoginURL;
    }

    public String getProviderLoginURLResponse() {
        return providerLoginURLResponse;
    }

    public void setProviderLoginURLResponse(String providerLoginURLResponse) {
        this.providerLoginURLResponse = providerLoginURLResponse;
    }

    public String getProviderLogoutURL() {
        return providerLogoutURL;
    }

    public void setProviderLogoutURL(String providerLogoutURL) {
        this.providerLogoutURL = providerLogoutURL;
    }

    public String getProviderLogoutURLResponse() {
        return providerLogoutURLResponse;
    }

    public void setProviderLogoutURLResponse(String providerLogoutURLResponse) {
        this.providerLogoutURLResponse = providerLogoutURLResponse;
    }


    public String getProviderApplicationURL() {
        return providerApplicationURL;
    }

    public void setProviderApplicationURL(String providerApplicationURL) {
        this.providerApplicationURL = providerApplicationURL;
    }

    
    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    /**
     * This setter only changes the in-memory value, because JPA never writes the column.
     */
    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    /**
     * On a managed instance, the first call may trigger the lazy load of the provider row.
     */
    public GlamSSOProvider getSsoProvider() {
        return ssoProvider;
    }

    /**
     * A provider set here is not persisted, so providerId must change for the stored link to move.
     */
    public void setSsoProvider(GlamSSOProvider ssoProvider) {
        this.ssoProvider = ssoProvider;
    }

    public String getProviderMapRole() {
        return providerMapRole;
    }

    public void setProviderMapRole(String providerMapRole) {
        this.providerMapRole = providerMapRole;
    }
    
    public String getProviderMapGuid() {
        return providerMapGuid;
    }

    public void setProviderMapGuid(String providerMapGuid) {
        this.providerMapGuid = providerMapGuid;
    }

    /**
     * The getter returns null, not false, when the column is NULL.
     */
    public Boolean getProviderLogoutFromIdp() {
        return providerLogoutFromIdp;
    }

    public void setProviderLogoutFromIdp(Boolean providerLogoutFromIdp) {
        this.providerLogoutFromIdp = providerLogoutFromIdp;
    }

    @Override
    public int hashCode() {
        // The result is 89 * 3 plus the psId hash: 267 while psId is null and 269 when psId is 2.
        int hash = 3;
        hash = 89 * hash + (this.psId != null ? this.psId.hashCode() : 0);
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
        final GlamSSOProviderSetting other = (GlamSSOProviderSetting) obj;
        // Reference inequality alone does not reject. Equal Integer values in separate objects
        // pass through equals, two null keys match, and a null key against a set key fails.
        if (this.psId != other.psId && (this.psId == null || !this.psId.equals(other.psId))) {
            return false;
        }
        return true;
    }
	
}
