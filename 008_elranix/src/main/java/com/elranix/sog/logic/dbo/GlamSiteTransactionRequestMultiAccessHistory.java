/*
 * Records each change to a GlamSiteTransactionRequestMultiAccess record as its own audit row. The
 * added, updated and deleted factories all delegate to base, which copies the source's request,
 * access point, asset, user, rmaId and changer values and sets the action text; the caller then
 * saves the row. The database supplies hisId and lastChangedOn, and equality follows hisId once it
 * exists.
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
@Table(name = "glam_site_transaction_request_multi_access_history")
@XmlRootElement
@NamedQueries(
        {
                // Unfiltered, unordered list of all request history rows.
                @NamedQuery(name = "GlamSiteTransactionRequestMultiAccessHistory.findAll", query = "SELECT g FROM GlamSiteTransactionRequestMultiAccessHistory g")
        })
public class GlamSiteTransactionRequestMultiAccessHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    // Null until the row is inserted, when the identity column supplies it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;

    // Written only by base in this class, as ADDED, UPDATED or DELETED; no getter or setter
    // exposes it.
    @Column(name = "his_action")
    private String hisAction;

    @Column(name = "rma_id")
    private Integer rmaId;

    @Column(name = "request_id")
    private Integer requestId;

    @Column(name = "access_point_id")
    private String accessPointId;

    // Primitive, so an unset asset id is stored as 0, never as null.
    @Column(name = "asset_id")
    private int assetId;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    // Never written by JPA because it is neither insertable nor updatable; reads of the row fill
    // it.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public Integer getRmaId() {
        return rmaId;
    }

    public void setRmaId(Integer rmaId) {
        this.rmaId = rmaId;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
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
    // several history rows for the same record stay distinct in a HashSet.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamSiteTransactionRequestMultiAccessHistory that = (GlamSiteTransactionRequestMultiAccessHistory) o;
        return hisId != null && Objects.equals(hisId, that.hisId);
    }

    @Override
    public int hashCode() {
        // A fixed per-class hash keeps a row in the same bucket before and after hisId is
        // assigned, which equals needs; every row hashes alike, so large sets lose speed.
        return getClass().hashCode();
    }

    // The result carries no hisId and no lastChangedOn; item must be non-null because its getters
    // run immediately.
    public static GlamSiteTransactionRequestMultiAccessHistory base(GlamSiteTransactionRequestMultiAccess item, String hisAction) {
        GlamSiteTransactionRequestMultiAccessHistory history = new GlamSiteTransactionRequestMultiAccessHistory();
        history.hisAction = hisAction;
        history.setAccessPointId(item.getAccessPointId());
        history.setRequestId(item.getRequestId());
        history.setAssetId(item.getAssetId());
        history.setRmaId(item.getRmaId());
        history.setUserId(item.getUserId());
        history.setLastChangedBy(item.getLastChangedBy());
        return history;
    }

    // For example, added(item) yields a row with hisAction ADDED and the six copied values, ready
    // to persist.
    public static GlamSiteTransactionRequestMultiAccessHistory added(GlamSiteTransactionRequestMultiAccess item) {
        return base(item, "ADDED");
    }

    public static GlamSiteTransactionRequestMultiAccessHistory updated(GlamSiteTransactionRequestMultiAccess item) {
        return base(item, "UPDATED");
    }

    public static GlamSiteTransactionRequestMultiAccessHistory deleted(GlamSiteTransactionRequestMultiAccess item) {
        return base(item, "DELETED");
    }
}
