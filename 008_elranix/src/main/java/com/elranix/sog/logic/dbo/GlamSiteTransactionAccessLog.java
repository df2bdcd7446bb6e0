/*
 * Entity for access log rows of a site transaction, holding lock and unlock counts for each access
 * point. It links to the transaction and the access point only through plain string columns, with
 * no mapped associations. Identity rests on the generated numeric id.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "glam_site_transaction_access_log")
public class GlamSiteTransactionAccessLog implements Serializable {

    /**
     * A primitive long, so an instance not yet inserted holds 0 rather than null until the
     * identity column assigns a value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "stal_id")
    private long id;

    @Column(name = "site_transaction_id")
    private String siteTransactionId;

    @Column(name = "access_point_id")
    private String accessPointId;

    @Column(name = "stal_unlock_count")
    private Integer unlockCount;

    @Column(name = "stal_lock_count")
    private Integer lockCount;

    /**
     * Read-only for JPA: the database supplies this value, and setLastChangedOn is not persisted.
     */
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public GlamSiteTransactionAccessLog() {
        // empty
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSiteTransactionId() {
        return siteTransactionId;
    }

    public void setSiteTransactionId(String siteTransactionId) {
        this.siteTransactionId = siteTransactionId;
    }

    public Integer getUnlockCount() {
        return unlockCount;
    }

    public void setUnlockCount(Integer unlockCount) {
        this.unlockCount = unlockCount;
    }

    public Integer getLockCount() {
        // A null lock count is reported as 0, while getUnlockCount returns null unchanged, so
        // callers need a null check only for unlock counts.
        if (lockCount == null) {
            return 0;
        }
        return lockCount;
    }

    public void setLockCount(Integer lockCount) {
        this.lockCount = lockCount;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlamSiteTransactionAccessLog that = (GlamSiteTransactionAccessLog) o;
        // Compares the primitive ids directly, so two logs not yet inserted, both at id 0, compare
        // equal.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Boxes id to Long; id 5 hashes to 31 + 5 = 36.
        return Objects.hash(id);
    }
}
