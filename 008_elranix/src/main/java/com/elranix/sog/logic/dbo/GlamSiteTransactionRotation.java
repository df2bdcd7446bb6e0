/*
 * Maps glam_site_transaction_rotation rows, each pairing a keyholder id and a key id with a site
 * point id. The database assigns rotationId and lastChangedOn, and the other three fields are
 * plain strings set by the caller.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The last site a keyholder's key was validated at, one row per keyholder and key.
 */
@Entity
@Table(name = "glam_site_transaction_rotation")
public class GlamSiteTransactionRotation implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Database-generated on insert (IDENTITY), so it is null before the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "rotation_id")
    private Integer rotationId;
    @Column(name = "keyholder_id")
    private String keyholderId;
    @Column(name = "key_id")
    private String keyId;
    /**
     * The site the key was last validated at for this keyholder and key, kept as a plain id with
     * no join to a site entity.
     */
    @Column(name = "site_point_id")
    private String sitePointId;
    /**
     * Read-only for JPA, with no setter, so the time comes from the database and is visible only
     * after a reload.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;

    public GlamSiteTransactionRotation() {
    }

    public Integer getRotationId() {
        return rotationId;
    }

    public void setRotationId(Integer rotationId) {
        this.rotationId = rotationId;
    }

    public String getKeyholderId() {
        return keyholderId;
    }

    public void setKeyholderId(String keyholderId) {
        this.keyholderId = keyholderId;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getSitePointId() {
        return sitePointId;
    }

    public void setSitePointId(String sitePointId) {
        this.sitePointId = sitePointId;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }
}
