/*
 * Builds and maps audit rows that record a change to a GlamSiteTransactionMultiAccess record. A
 * caller picks added, updated or deleted, each of which goes through base to copy the record's
 * current fields and stamp the action text, and then persists the returned row. hisId and
 * lastChangedOn come from the database, not from this code, so equality rests on identity until a
 * row is saved.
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_site_transaction_multi_access_history")
@XmlRootElement
@NamedQueries(
        {
                // Returns every history row with no filter or ordering; callers sort or narrow the
                // result themselves.
                @NamedQuery(name = "GlamSiteTransactionMultiAccessHistory.findAll", query = "SELECT g FROM GlamSiteTransactionMultiAccessHistory g")
        })
public class GlamSiteTransactionMultiAccessHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    // Filled by the database identity column on insert, so it stays null on rows built by base
    // until they are persisted and flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;

    // Has no setter; within this class it is set only inside base, to one of ADDED, UPDATED or
    // DELETED.
    @Column(name = "his_action")
    private String hisAction;

    @Column(name = "ma_id")
    private Integer maId;

    @Column(name = "site_transaction_id")
    private String siteTransactionId;

    @Column(name = "access_point_id")
    private String accessPointId;

    // Primitive, so this column is written as 0 rather than null when never set.
    @Column(name = "asset_id")
    private int assetId;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    // Left out of both INSERT and UPDATE, so a value passed to the setter is never stored; the
    // field only reflects the column after the row is read back.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public Integer getMaId() {
        return maId;
    }

    public void setMaId(Integer maId) {
        this.maId = maId;
    }

    public String getSiteTransactionId() {
        return siteTransactionId;
    }

    public void setSiteTransactionId(String siteTransactionId) {
        this.siteTransactionId = siteTransactionId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public int getAssetId() {
        return assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    // Equality goes by hisId; rows not yet saved (null hisId) are equal only to themselves, so
    // ADDED and DELETED rows for the same record stay distinct in a HashSet.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamSiteTransactionMultiAccessHistory that = (GlamSiteTransactionMultiAccessHistory) o;
        return hisId != null && Objects.equals(hisId, that.hisId);
    }

    @Override
    public int hashCode() {
        // Every instance returns the same class hash, so the hash does not change when hisId is
        // assigned on save and stays consistent with equals; the cost is that all rows share one
        // bucket in a hash set.
        return getClass().hashCode();
    }

    // Copies six fields from item but neither a key nor lastChangedOn; item must not be null,
    // since its getters are called right away.
    public static GlamSiteTransactionMultiAccessHistory base(GlamSiteTransactionMultiAccess item, String hisAction) {
        GlamSiteTransactionMultiAccessHistory history = new GlamSiteTransactionMultiAccessHistory();
        history.hisAction = hisAction;
        history.setAccessPointId(item.getAccessPointId());
        history.setAssetId(item.getAssetId());
        history.setUserId(item.getUserId());
        history.setMaId(item.getMaId());
        history.setSiteTransactionId(item.getSiteTransactionId());
        history.setLastChangedBy(item.getLastChangedBy());
        return history;
    }

    // For example, added(item) returns an unsaved row whose hisAction is ADDED and whose other
    // columns mirror item at this moment.
    public static GlamSiteTransactionMultiAccessHistory added(GlamSiteTransactionMultiAccess item) {
        return base(item, "ADDED");
    }

    public static GlamSiteTransactionMultiAccessHistory updated(GlamSiteTransactionMultiAccess item) {
        return base(item, "UPDATED");
    }

    public static GlamSiteTransactionMultiAccessHistory deleted(GlamSiteTransactionMultiAccess item) {
        return base(item, "DELETED");
    }
}
