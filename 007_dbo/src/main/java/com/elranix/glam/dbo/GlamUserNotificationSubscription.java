/*
 * JPA entity for glam_user_notification_subscription rows, each linking a user id and an access
 * object id to a token and its creation time. It declares no equals or hashCode, so instances
 * compare by identity. The id is the only field the database generates.
 */
package com.elranix.glam.dbo;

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
 * A device token subscribed to the notifications of a key (access object) for a user.
 */
@Entity
@Table(name = "glam_user_notification_subscription")
public class GlamUserNotificationSubscription implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Filled from the database identity column on insert, and null on a new instance that has not
     * been persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    @Column(name = "access_object_id")
    private String accessObjectId;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "token")
    private String token;
    /**
     * Stored as a full timestamp with date and time. No default is set here, so it stays null
     * unless the caller sets it.
     */
    @Column(name = "created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;

    public GlamUserNotificationSubscription() {
    }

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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

}
