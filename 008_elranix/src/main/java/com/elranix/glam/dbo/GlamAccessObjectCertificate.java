/*
 * Maps a certificate row attached to an access object and converts it to the KeyCertificate API
 * form. The access_object_id column is mapped twice: as the writable accessObjectId string and as
 * a read-only lazy reference to the GlamAccessObject. toMinimalApi copies the certificate fields,
 * turning dates into whole seconds since the epoch, and toApi builds on it by adding the owning
 * key's minimal form.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.ICertificateShared;
import com.elranix.glam.api.KeyCertificate;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_access_object_certificate")
public class GlamAccessObjectCertificate implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Assigned by the database identity column on insert, so toMinimalApi reports a null id before
     * the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "aoc_id")
    private Integer id;

    @Column(name = "access_object_id")
    private String accessObjectId;

    @Column(name = "aoc_type")
    @Enumerated(EnumType.STRING)
    private ICertificateShared.eKeyCertificateType type;

    @Column(name = "aoc_expiration_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expirationDate;

    @Column(name = "aoc_dn")
    private String distinguishName;

    @Column(name = "aoc_issue_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date issuedOn;

    @Column(name = "created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;

    /**
     * Read-only for Hibernate; the database supplies this value, and setLastChangedOn does not
     * persist.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * Shares the access_object_id column with accessObjectId but never writes it, so a certificate
     * is linked by setting accessObjectId; NotFound IGNORE yields null instead of an error when
     * the referenced row is missing.
     */
    @JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamAccessObject glamAccessObject;
    
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public ICertificateShared.eKeyCertificateType getType() {
        return type;
    }

    public void setType(ICertificateShared.eKeyCertificateType type) {
        this.type = type;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getDistinguishName() {
        return distinguishName;
    }

    public void setDistinguishName(String distinguishName) {
        this.distinguishName = distinguishName;
    }

    public Date getIssuedOn() {
        return issuedOn;
    }

    public void setIssuedOn(Date issuedOn) {
        this.issuedOn = issuedOn;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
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

    public GlamAccessObject getGlamAccessObject() {
        return glamAccessObject;
    }

    public void setGlamAccessObject(GlamAccessObject glamAccessObject) {
        this.glamAccessObject = glamAccessObject;
    }
    
    @Transient
    public KeyCertificate toMinimalApi() {

        KeyCertificate api = new KeyCertificate();
        
        api.setId(getId());
        api.setKeyId(getAccessObjectId());
        api.setType(getType());
        // createdOn must be non-null or this throws NullPointerException; milliseconds are divided
        // down to seconds, for example 1500000000123 becomes 1500000000 before the int cast.
        api.setCreatedOn((int) (getCreatedOn().getTime() / 1000));

        // Expiration and issue dates are optional; when either is null its API field is left
        // unset.
        if (this.getExpirationDate() != null) {
            api.setExpireOn((int) (getExpirationDate().getTime() / 1000));
        }
        
        if (this.getIssuedOn() != null) {
            api.setIssuedOn((int) (getIssuedOn().getTime() / 1000));
        }

        api.setDn(getDistinguishName());

        return api;
    }
    
    @Transient
    public KeyCertificate toApi()
    {
        // Starts from the minimal form, then adds the key; reaching the lazy glamAccessObject may
        // load it from the session, which must still be open.
        KeyCertificate api = toMinimalApi();
        
        // A null reference leaves the key unset rather than failing.
        if(this.getGlamAccessObject() != null)
            api.setKey(this.getGlamAccessObject().toMinimalApi());
        
        return api;
    }
}
