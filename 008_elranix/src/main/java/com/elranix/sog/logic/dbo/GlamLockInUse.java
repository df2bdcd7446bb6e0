/*
 * Maps a row recording that a key object is in use at an access point: the user who took it, when
 * it started and when it expires. The row is identified by the pair of access object id and access
 * point id in GlamLockInUsePK, so each pair has at most one row. The two relations load the
 * referenced access point and key objects from those same columns but never write them.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * This entity class acts as helper that logs when key is taken from a lock using access point.
 */
@Entity
@Table(name = "glam_lock_in_use")
public class GlamLockInUse implements Serializable{

    /**
     * Composite key; the access_object_id and access_point_id columns are written only through
     * this object.
     */
    @EmbeddedId
    GlamLockInUsePK glamLockInUsePK;

    @Column(name = "user_id")
    private String userId;
    
    @Column(name = "started_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startedOn;
    
    @Column(name = "expire_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireOn;
    
    /**
     * Read-only join on the key's access_point_id, loaded on first access. Calling setAccessPoint
     * does not change the stored id. A missing access point row yields null here instead of an
     * error.
     */
    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAccessPoint accessPoint;
    
    /**
     * Same read-only lazy join for the key object on access_object_id. To point the row at another
     * key, change glamLockInUsePK, not this field.
     */
    @JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAccessObjectKey key;    
    
    /**
     * Nothing here generates the key, so it must be set before the entity is persisted.
     */
    public GlamLockInUse(GlamLockInUsePK glamLockInUsePK) {
        this.glamLockInUsePK = glamLockInUsePK;
    }    
    
    public GlamLockInUse() {
    }

    public GlamLockInUsePK getGlamLockInUsePK() {
        return glamLockInUsePK;
    }

    public void setGlamLockInUsePK(GlamLockInUsePK glamLockInUsePK) {
        this.glamLockInUsePK = glamLockInUsePK;
    }

    public Date getStartedOn() {
        return startedOn;
    }

    public void setStartedOn(Date startedOn) {
        this.startedOn = startedOn;
    }

    public Date getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(Date expireOn) {
        this.expireOn = expireOn;
    }    
    
    public GlamAccessPoint getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(GlamAccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    public GlamAccessObjectKey getKey() {
        return key;
    }

    public void setKey(GlamAccessObjectKey key) {
        this.key = key;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }    
}
