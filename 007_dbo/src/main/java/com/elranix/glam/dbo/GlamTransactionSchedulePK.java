/*
 * Composite JPA key for a transaction schedule row, built only from strings: the access point,
 * user and transaction ids. JPA uses the no-argument constructor and setters, while code uses the
 * three-argument one. equals and hashCode both read the three fields in declaration order, so keys
 * made from equal strings match.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of glam_transaction_schedule: one row per access point, user and transaction.
 */
@Embeddable
public class GlamTransactionSchedulePK implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;

    @Basic(optional = false)
    @Column(name = "user_id")
    private String userId;

    @Basic(optional = false)
    @Column(name = "transaction_id")
    private String transactionId;

    public GlamTransactionSchedulePK() {
    }

    /**
     * The order is access point, user, transaction. GlamTagSchedulePK instead takes the user
     * before the access point. All three are Strings, so a mix-up still compiles.
     */
    public GlamTransactionSchedulePK(String accessPointId, String userId, String transactionId) {
        this.accessPointId = accessPointId;
        this.userId = userId;
        this.transactionId = transactionId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public boolean equals(Object object) {
        // Stops at the first unequal field. Two null values count as equal, and a null argument
        // fails the instanceof test.
        if (!(object instanceof GlamTransactionSchedulePK)) {
            return false;
        }
        GlamTransactionSchedulePK other = (GlamTransactionSchedulePK) object;
        if (this.accessPointId == null ? other.accessPointId != null : !this.accessPointId.equals(other.accessPointId)) {
            return false;
        }
        if (this.userId == null ? other.userId != null : !this.userId.equals(other.userId)) {
            return false;
        }
        if (this.transactionId == null ? other.transactionId != null : !this.transactionId.equals(other.transactionId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: with all three fields null the hash steps through 7, 217, 6727 and 208537. The
        // result depends on field order, so swapping two values changes the hash.
        int hash = 7;
        hash = 31 * hash + (accessPointId != null ? accessPointId.hashCode() : 0);
        hash = 31 * hash + (userId != null ? userId.hashCode() : 0);
        hash = 31 * hash + (transactionId != null ? transactionId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamTransactionSchedulePK[ accessPointId=" + accessPointId + ", userId=" + userId + ", transactionId=" + transactionId + " ]";
    }
}
