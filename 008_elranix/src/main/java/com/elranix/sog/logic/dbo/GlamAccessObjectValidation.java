/*
 * Maps a validation record keyed by access object id and user id, holding its type, creation time
 * and lazily loaded links to the user and to the access object key. resetKey is the factory for a
 * RESET_KEY record. The two relations read through the key columns and are not filled by the
 * factory.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.api.KeyValidation;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.utils.DateUtils;
import com.elranix.krest.manager.dbo.KrfUser;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * Validation of an access object key by a user, e.g. a reset key request,
 * identified by the access object id and the user id.
 */
@Entity
@Table(name = "glam_access_object_validation")
public class GlamAccessObjectValidation implements Serializable {

    /**
     * Holds both key columns. The relations below reuse the same columns, so pointing the record
     * at another user or key means changing this id.
     */
    @EmbeddedId
    GlamAccessObjectValidationPK glamAccessObjectValidationPK;
    @Column(name = "created_on")
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    private Date createdOn;
    @Column(name = "validation_type")
    @Enumerated(EnumType.STRING)
    private KeyValidation.eValidationType validationType;
    
    /**
     * Neither insertable nor updatable, so setGlamUser does not change user_id. A missing user row
     * loads as null instead of raising an error.
     */
    @JoinColumn(name = "user_id", referencedColumnName = "usr_id", insertable = false, updatable = false)
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    private KrfUser glamUser;
    /**
     * Same read-only mapping over access_object_id; a missing key row also loads as null.
     */
    @JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAccessObjectKey key;

    public GlamAccessObjectValidation(GlamAccessObjectValidationPK glamAccessObjectValidationPK) {
        this.glamAccessObjectValidationPK = glamAccessObjectValidationPK;
    }

    public GlamAccessObjectValidation() {
    	// needed for jpa
    }
    
    
    public GlamAccessObjectValidationPK getGlamAccessObjectValidationPK() {
        return glamAccessObjectValidationPK;
    }

    public void setGlamAccessObjectValidationPK(GlamAccessObjectValidationPK glamAccessObjectValidationPK) {
        this.glamAccessObjectValidationPK = glamAccessObjectValidationPK;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public KeyValidation.eValidationType getValidationType() {
        return validationType;
    }

    public void setValidationType(KeyValidation.eValidationType validationType) {
        this.validationType = validationType;
    }

    public KrfUser getGlamUser() {
        return glamUser;
    }

    public void setGlamUser(KrfUser glamUser) {
        this.glamUser = glamUser;
    }

    public GlamAccessObjectKey getKey() {
        return key;
    }

    public void setKey(GlamAccessObjectKey key) {
        this.key = key;
    }

    @Transient
    public static GlamAccessObjectValidation resetKey(String accessObjectId, String userId) {
        // Builds an unsaved instance: nothing is persisted here, and createdOn is taken from
        // DateUtils.getUTCDate at the moment of the call.
        GlamAccessObjectValidationPK pk = new GlamAccessObjectValidationPK(accessObjectId, userId);
        GlamAccessObjectValidation accessObjectValidation = new GlamAccessObjectValidation(pk);
        accessObjectValidation.setValidationType(KeyValidation.eValidationType.RESET_KEY);
        accessObjectValidation.setCreatedOn(DateUtils.getUTCDate());
        return accessObjectValidation;
    }
    
}
