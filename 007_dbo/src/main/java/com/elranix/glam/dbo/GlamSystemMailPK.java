/*
 * Composite key value embedded in a JPA entity, so the user and notification columns together pick
 * out one row. The no-argument constructor and setters let JPA fill it, while code builds it with
 * the two-argument constructor. equals and hashCode read the same two fields, so the persistence
 * context and hash-based collections match keys by value.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of glam_system_mail: a user and a notification.
 */
@Embeddable
public class GlamSystemMailPK implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "user_id")
    private String userId;

    @Basic(optional = false)
    @Column(name = "notification_id")
    private int notificationId;

    public GlamSystemMailPK() {
    }

    public GlamSystemMailPK(String userId, int notificationId) {
        this.userId = userId;
        this.notificationId = notificationId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    @Override
    public boolean equals(Object object) {
        // The instanceof test also makes a null argument return false. A null userId matches only
        // another null userId.
        if (!(object instanceof GlamSystemMailPK)) {
            return false;
        }
        GlamSystemMailPK other = (GlamSystemMailPK) object;
        if (this.userId == null ? other.userId != null : !this.userId.equals(other.userId)) {
            return false;
        }
        if (this.notificationId != other.notificationId) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: a null userId with notificationId 5 gives 31*7+0 = 217, then 31*217+5 = 6732.
        // Large values wrap around int without error.
        int hash = 7;
        hash = 31 * hash + (userId != null ? userId.hashCode() : 0);
        hash = 31 * hash + notificationId;
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamSystemMailPK[ userId=" + userId + ", notificationId=" + notificationId + " ]";
    }
}
