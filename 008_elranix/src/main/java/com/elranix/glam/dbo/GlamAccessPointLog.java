/*
 * Maps an access point log row to a JPA entity that JAXB can also bind to XML, with named JPQL
 * lookups on single properties. Plain columns hold the raw ids as written. Read-only one-to-one
 * joins turn those same columns into point, site transaction, access point, holder and key
 * objects. The notification column is mapped twice: the logNotificationId association writes it,
 * and notificationId only mirrors what was loaded. Hashing uses the id alone, so an entity whose
 * id changes while it sits in a hash-based collection stays filed under its old hash.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Type;

/**
 * JPA entity for one row of glam_access_point_log. Identity is the string accessPointLogId alone;
 * every other column, including the location and the related entities, can be null or unresolved.
 * The read-only joins make no foreign key (ForeignKey "none"): the log keeps the ids of keys,
 * keyholders, locks, points and transactions whose rows are gone or never were.
 */
@Entity
@Table(name = "glam_access_point_log")
@XmlRootElement
@NamedQueries({
        // Each query is an exact equality match on one property. findByKeyLogTime compares the int
        // keyLogTime, so it returns only rows with that exact value, not a time range.
        @NamedQuery(name = "GlamAccessPointLog.findAll", query = "SELECT g FROM GlamAccessPointLog g"),
        @NamedQuery(name = "GlamAccessPointLog.findByAccessPointLogId", query = "SELECT g FROM GlamAccessPointLog g WHERE g.accessPointLogId = :accessPointLogId"),
        @NamedQuery(name = "GlamAccessPointLog.findByAccessObjectId", query = "SELECT g FROM GlamAccessPointLog g WHERE g.accessObjectId = :accessObjectId"),
        @NamedQuery(name = "GlamAccessPointLog.findByAccessObjectSerialNo", query = "SELECT g FROM GlamAccessPointLog g WHERE g.accessObjectSerialNo = :accessObjectSerialNo"),
        @NamedQuery(name = "GlamAccessPointLog.findByKeyLogTime", query = "SELECT g FROM GlamAccessPointLog g WHERE g.keyLogTime = :keyLogTime"),
        @NamedQuery(name = "GlamAccessPointLog.findByTransactionId", query = "SELECT g FROM GlamAccessPointLog g WHERE g.transactionId = :transactionId"),
        @NamedQuery(name = "GlamAccessPointLog.findByKeyholderId", query = "SELECT g FROM GlamAccessPointLog g WHERE g.keyholderId = :keyholderId")})
public class GlamAccessPointLog implements IPrimaryKey, Serializable {

    public GlamPoint getGlamPoint() {
        return glamPoint;
    }

    // This only replaces the object in memory. The point_id join column is neither insertable nor
    // updatable, so the stored point_id changes only through setPointId.
    public void setGlamPoint(GlamPoint glamPoint) {
        this.glamPoint = glamPoint;
    }

    // This holds log_notification_id as loaded from the row. Setting it changes nothing that is
    // written, because that column is written from logNotificationId.
    public Integer getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(Integer notificationId) {
        this.notificationId = notificationId;
    }

    // Resolved by matching transaction_id to site_transaction_id. A missing transaction gives null
    // rather than an error.
    public GlamSiteTransaction getSiteTransaction() {
        return siteTransaction;
    }

    public void setSiteTransaction(GlamSiteTransaction siteTransaction) {
        this.siteTransaction = siteTransaction;
    }

    public GlamAccessPoint getGlamAccessPoint() {
        return glamAccessPoint;
    }

    public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
        this.glamAccessPoint = glamAccessPoint;
    }

    public GlamObjholder getGlamObjHolder() {
        return glamObjHolder;
    }

    public void setGlamObjHolder(GlamObjholder glamObjHolder) {
        this.glamObjHolder = glamObjHolder;
    }

    public GlamAccessObjectKey getGlamAccessObjectKey() {
        return glamAccessObjectKey;
    }

    public void setGlamAccessObjectKey(GlamAccessObjectKey glamAccessObjectKey) {
        this.glamAccessObjectKey = glamAccessObjectKey;
    }

    // A null lock_rf_id from the database is returned as 0. For example, a row with no lock id
    // gives 0L, the same value a new entity starts with, so callers always get a primitive.
    public long getLockRfId() {
        return lockRfId != null ? lockRfId : 0L;
    }

    public void setLockRfId(long lockRfId) {
        this.lockRfId = lockRfId;
    }

    private static final long serialVersionUID = 1L;
    // No generator is declared, so the id comes only from a constructor, setId or
    // setAccessPointLogId, and must be set before the entity is persisted.
    @Id
    @Basic(optional = false)
    @Column(name = "access_point_log_id")
    protected String accessPointLogId;
    @Column(name = "access_object_id")
    protected String accessObjectId;

    @Column(name = "access_object_serial_no")
    private Integer accessObjectSerialNo;
    @Column(name = "access_point_id")
    private String accessPointId;

    // This column is not optional but is a primitive, so it is 0 unless it is set through the
    // two-argument constructor or the setter.
    @Basic(optional = false)
    @Column(name = "key_log_time")
    private int keyLogTime;
    // Hibernate Spatial's GeometryUserType converts the stored geometry to and from a JTS Point.
    // The location may be null.
    @Lob
    @Column(name = "ap_log_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point apLogLocation;
    @Column(name = "transaction_id")
    private String transactionId;
    @Column(name = "keyholder_id")
    private String keyholderId;
    // Boxed so a null lock_rf_id can be held here; a new entity defaults to 0, and the getter
    // reads null as 0.
    @Column(name = "lock_rf_id")
    private Long lockRfId = 0L;

    // Many log rows may point at one notification. This association, not notificationId, supplies
    // the value written to log_notification_id.
    @JoinColumn(name = "log_notification_id", referencedColumnName = "notification_id")
    @ManyToOne(optional = true)
    private GlamNotification logNotificationId;
    @Column(name = "log_notification_id", insertable = false, updatable = false)
    private Integer notificationId;

    @Column(name = "point_id")
    private String pointId;

    // Not stored: the lock's description as it was at the time of the event, taken from the lock
    // history by EventLogStaticLockDao for locks that have been renamed since.
    @Transient
    private String altApDescription;

    // The asset the event concerns, when there is one; GlamAssetLog holds the link.
    @OneToOne(mappedBy = "log", optional = true)
    protected GlamAssetLog assetLog;

    // These read-only joins reuse columns already mapped as plain fields, which is why each join
    // is neither insertable nor updatable. The plain field is what gets stored, and a target row
    // that does not exist yields null through NotFoundAction.IGNORE.
    @JoinColumn(name = "point_id", referencedColumnName = "point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    @ForeignKey(name = "none")
    protected GlamPoint glamPoint;

    @JoinColumn(name = "transaction_id", referencedColumnName = "site_transaction_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    @ForeignKey(name = "none")
    protected GlamSiteTransaction siteTransaction;

    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    @ForeignKey(name = "none")
    protected GlamAccessPoint glamAccessPoint;

    @JoinColumn(name = "keyholder_id", referencedColumnName = "user_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    @ForeignKey(name = "none")
    protected GlamObjholder glamObjHolder;

    @JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    @ForeignKey(name = "none")
    protected GlamAccessObjectKey glamAccessObjectKey;

    // JPA needs this no-argument constructor. It leaves the id null and keyLogTime 0.
    public GlamAccessPointLog() {
    }

    public GlamAccessPointLog(String accessPointLogId) {
        this.accessPointLogId = accessPointLogId;
    }

    // This sets both non-optional columns, the id and keyLogTime, in one step.
    public GlamAccessPointLog(String accessPointLogId, int keyLogTime) {
        this.accessPointLogId = accessPointLogId;
        this.keyLogTime = keyLogTime;
    }

    // This writes the same field as setAccessPointLogId, so either setter changes the entity's
    // identity.
    public void setId(String id) {
        accessPointLogId = id;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getAccessPointLogId() {
        return accessPointLogId;
    }

    public void setAccessPointLogId(String accessPointLogId) {
        this.accessPointLogId = accessPointLogId;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public Integer getAccessObjectSerialNo() {
        return accessObjectSerialNo;
    }

    public void setAccessObjectSerialNo(Integer accessObjectSerialNo) {
        this.accessObjectSerialNo = accessObjectSerialNo;
    }

    public int getKeyLogTime() {
        return keyLogTime;
    }

    public void setKeyLogTime(int keyLogTime) {
        this.keyLogTime = keyLogTime;
    }

    public Point getApLogLocation() {
        return apLogLocation;
    }

    public void setApLogLocation(Point apLogLocation) {
        this.apLogLocation = apLogLocation;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getKeyholderId() {
        return keyholderId;
    }

    public void setKeyholderId(String keyholderId) {
        this.keyholderId = keyholderId;
    }

    public GlamNotification getLogNotificationId() {
        return logNotificationId;
    }

    public void setLogNotificationId(GlamNotification logNotificationId) {
        this.logNotificationId = logNotificationId;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A null id hashes to 0, and otherwise the String hash is used. Because only the id is
        // read, this stays consistent with equals.
        hash += (accessPointLogId != null ? accessPointLogId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamAccessPointLog)) {
            return false;
        }
        GlamAccessPointLog other = (GlamAccessPointLog) object;
        // Two entities with null ids pass both checks and compare equal. A null id against a set
        // one fails the first check. The instanceof test above also lets a subclass instance with
        // the same id compare equal.
        if ((this.accessPointLogId == null && other.accessPointLogId != null) || (this.accessPointLogId != null && !this.accessPointLogId.equals(other.accessPointLogId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the id is printed, so two entries differing in other columns look the same here.
        return "com.elranix.glam.dbo.GlamAccessPointLog[ accessPointLogId=" + accessPointLogId + " ]";
    }

    public String getAltApDescription() {
        return altApDescription;
    }

    public void setAltApDescription(String altApDescription) {
        this.altApDescription = altApDescription;
    }

    public GlamAssetLog getAssetLog() {
        return assetLog;
    }

    public void setAssetLog(GlamAssetLog assetLog) {
        this.assetLog = assetLog;
    }
}
