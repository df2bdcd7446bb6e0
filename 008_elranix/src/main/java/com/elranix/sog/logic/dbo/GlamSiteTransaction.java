/*
 * Entity for site transactions keyed by a string id, linking a site, a request, an optional reason
 * and a set of per-access-point asset rows. Site and request are writable foreign keys set through
 * their object fields. The reason is stored through reasonId and exposed read-only as
 * requestReason. The asset children are owned by their glamSiteTransaction field, receive every
 * entity operation from this parent by cascade, and are left out of XML and JSON output. Equality,
 * hashing and toString depend only on siteTransactionId, and setId from IPrimaryKey writes that
 * same field.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.elranix.sog.logic.api.SiteTransaction;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_site_transaction")
@XmlRootElement
@NamedQueries({
@NamedQuery(name = "GlamSiteTransaction.findAll", query = "SELECT g FROM GlamSiteTransaction g")})
public class GlamSiteTransaction implements Serializable, IPrimaryKey {

    // Stored as the enum constant's name, so reordering constants leaves stored values unchanged,
    // but renaming one stops existing rows from mapping to it.
    @Enumerated(EnumType.STRING)
    @Column(name = "transaction_operation")
    private SiteTransaction.eOperationType transactionOperation;
    // This is the owning side of the link, so setting a request writes its request_id into this
    // row's request_id column on flush.
    @JoinColumn(name = "request_id", referencedColumnName = "request_id")
    @ManyToOne
    private GlamSiteTransactionRequest requestId;

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "site_transaction_id")
    private String siteTransactionId;
    // Start and end are kept as plain integers; this class does no date conversion on them.
    @Column(name = "transaction_date_start")
    private Integer transactionDateStart;
    @Column(name = "transaction_date_end")
    private Integer transactionDateEnd;
    @Column(name = "transaction_gps_radius")
    private Float transactionGpsRadius;
    @Column(name = "transaction_job_card")
    private String transactionJobCard;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // JPA never writes this column; the value comes from the database on read, and changes made
    // through setLastChangedOn are not saved.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    // mappedBy makes the child's glamSiteTransaction field own the foreign key, so adding a child
    // to this collection alone stores no link. CascadeType.ALL passes persist, merge, remove,
    // refresh and detach on to the children.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSiteTransaction")
    private Collection<GlamSiteTransactionApAsset> glamSiteTransactionApAssetCollection;
    // A required link: every transaction must reference a site row through site_point_id.
    @JoinColumn(name = "site_point_id", referencedColumnName = "site_point_id")
    @ManyToOne(optional = false)
    private GlamSite sitePointId;
    @Column(name = "user_id")
    private String userId;
    // New instances start unsuspended with an access count of 0; loading a row replaces both with
    // the stored values.
    @Column(name = "is_suspended")
    private Boolean isSuspended = false;
    @Column(name = "site_access_count")
    private Integer siteAccessCount = 0;
    // The writable copy of ggr_id; requestReason below reads the same column.
    @Column(name = "ggr_id")
    private Integer reasonId;

    // Not inserted or updated through this field, so setRequestReason alone leaves ggr_id
    // unchanged; NotFound IGNORE loads null when no reason row matches.
    @JoinColumn(name = "ggr_id", referencedColumnName = "ggr_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamGenericReason requestReason;

    public GlamSiteTransaction() {
    }

    public GlamSiteTransaction(String siteTransactionId) {
        this.siteTransactionId = siteTransactionId;
    }

    // Part of IPrimaryKey; it writes the same field as setSiteTransactionId.
    @Override
    public void setId(String id) {
        this.siteTransactionId = id;
    }

    public String getSiteTransactionId() {
        return siteTransactionId;
    }

    public void setSiteTransactionId(String siteTransactionId) {
        this.siteTransactionId = siteTransactionId;
    }

    public Integer getTransactionDateStart() {
        return transactionDateStart;
    }

    public void setTransactionDateStart(Integer transactionDateStart) {
        this.transactionDateStart = transactionDateStart;
    }

    public Integer getTransactionDateEnd() {
        return transactionDateEnd;
    }

    public void setTransactionDateEnd(Integer transactionDateEnd) {
        this.transactionDateEnd = transactionDateEnd;
    }

    public Float getTransactionGpsRadius() {
        return transactionGpsRadius;
    }

    public void setTransactionGpsRadius(Float transactionGpsRadius) {
        this.transactionGpsRadius = transactionGpsRadius;
    }

    public String getTransactionJobCard() {
        return transactionJobCard;
    }

    public void setTransactionJobCard(String transactionJobCard) {
        this.transactionJobCard = transactionJobCard;
    }

    public SiteTransaction.eOperationType getTransactionOperation() {
        return transactionOperation;
    }

    public void setTransactionOperation(SiteTransaction.eOperationType transactionOperation) {
        this.transactionOperation = transactionOperation;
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

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Boolean getIsSuspended() {
        return isSuspended;
    }

    public void setIsSuspended(Boolean isSuspended) {
        this.isSuspended = isSuspended;
    }

    // The annotations sit on the getter so that JAXB and Jackson skip the children when this
    // entity is serialised.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSiteTransactionApAsset> getGlamSiteTransactionApAssetCollection() {
        return glamSiteTransactionApAssetCollection;
    }

    public void setGlamSiteTransactionApAssetCollection(Collection<GlamSiteTransactionApAsset> glamSiteTransactionApAssetCollection) {
        this.glamSiteTransactionApAssetCollection = glamSiteTransactionApAssetCollection;
    }

    public GlamSite getSitePointId() {
        return sitePointId;
    }

    public void setSitePointId(GlamSite sitePointId) {
        this.sitePointId = sitePointId;
    }

    /**
     * @return the requestId
     */
    public GlamSiteTransactionRequest getRequestId() {
        return requestId;
    }

    /**
     * @param requestId the requestId to set
     */
    public void setRequestId(GlamSiteTransactionRequest requestId) {
        this.requestId = requestId;
    }

    public Integer getSiteAccessCount() {
        return siteAccessCount;
    }

    public void setSiteAccessCount(Integer siteAccessCount) {
        this.siteAccessCount = siteAccessCount;
    }

    public Integer getReasonId() {
        return reasonId;
    }

    public void setReasonId(Integer reasonId) {
        this.reasonId = reasonId;
    }

    public GlamGenericReason getRequestReason() {
        return requestReason;
    }

    public void setRequestReason(GlamGenericReason requestReason) {
        this.requestReason = requestReason;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the id string's hash, or 0 when the id is null, which matches equals
        // comparing only the id.
        hash += (siteTransactionId != null ? siteTransactionId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSiteTransaction)) {
            return false;
        }
        GlamSiteTransaction other = (GlamSiteTransaction) object;
        // Any GlamSiteTransaction subtype passes the instanceof check; two instances whose ids are
        // both null pass this check and compare equal.
        if ((this.siteTransactionId == null && other.siteTransactionId != null) || (this.siteTransactionId != null && !this.siteTransactionId.equals(other.siteTransactionId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.logic.dbo.GlamSiteTransaction[ siteTransactionId=" + siteTransactionId + " ]";
    }

}
