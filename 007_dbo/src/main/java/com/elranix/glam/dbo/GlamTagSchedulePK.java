/*
 * Composite JPA key for glam_tag_transaction_schedule rows, embedded in its entity. It holds a
 * numeric tag id plus the user, access point and transaction strings, and all four must match for
 * two keys to be equal. equals and hashCode walk the fields in the same order, which keeps them
 * consistent for hash-based lookups and the persistence context.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of glam_tag_transaction_schedule: a tag together with the three parts of a schedule's key.
 */
@Embeddable
public class GlamTagSchedulePK implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so it is 0 rather than null on a key made by the no-argument constructor.
     */
    @Basic(optional = false)
    @Column(name = "tag_id")
    private int tagId;

    @Basic(optional = false)
    @Column(name = "user_id")
    private String userId;

    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;

    @Basic(optional = false)
    @Column(name = "transaction_id")
    private String transactionId;

    public GlamTagSchedulePK() {
    }

    /**
     * The argument order (tag, user, access point, transaction) differs from
     * GlamTransactionSchedulePK, which takes the access point before the user. Because the three
     * are all Strings, swapping two of them still compiles but builds a different key.
     */
    public GlamTagSchedulePK(int tagId, String userId, String accessPointId, String transactionId) {
        this.tagId = tagId;
        this.userId = userId;
        this.accessPointId = accessPointId;
        this.transactionId = transactionId;
    }

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public boolean equals(Object object) {
        // Returns false on the first field that differs. Each String field treats two nulls as
        // equal, and a null against a value as unequal.
        if (!(object instanceof GlamTagSchedulePK)) {
            return false;
        }
        GlamTagSchedulePK other = (GlamTagSchedulePK) object;
        if (this.tagId != other.tagId) {
            return false;
        }
        if (this.userId == null ? other.userId != null : !this.userId.equals(other.userId)) {
            return false;
        }
        if (this.accessPointId == null ? other.accessPointId != null : !this.accessPointId.equals(other.accessPointId)) {
            return false;
        }
        if (this.transactionId == null ? other.transactionId != null : !this.transactionId.equals(other.transactionId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: tagId 1 with three null strings gives 218, then 6758, then 209498, and finally
        // 6494438. Larger values wrap around int without error.
        int hash = 7;
        hash = 31 * hash + tagId;
        hash = 31 * hash + (userId != null ? userId.hashCode() : 0);
        hash = 31 * hash + (accessPointId != null ? accessPointId.hashCode() : 0);
        hash = 31 * hash + (transactionId != null ? transactionId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamTagSchedulePK[ tagId=" + tagId + ", userId=" + userId + ", accessPointId=" + accessPointId + ", transactionId=" + transactionId + " ]";
    }
}
