/*
 * Keeps a copy of an access point log entry in glam_access_point_log_archive, with the same
 * columns, lookups and read-only joins as the live log. fromLogEntry builds an archive entity from
 * a live GlamAccessPointLog by copying each column value and the resolved point, access point,
 * holder and key objects. The live entry's site transaction, asset link and transient description
 * have no field here, so they are not carried over. The archive copy keeps the live entry's
 * accessPointLogId, so both tables hold the entry under one key.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;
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
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "glam_access_point_log_archive")
@XmlRootElement
@NamedQueries({
    // Each query is an exact equality match on one property, mirroring the live log's queries
    // against this table.
    @NamedQuery(name = "GlamAccessPointLogArchive.findAll", query = "SELECT g FROM GlamAccessPointLogArchive g"),
    @NamedQuery(name = "GlamAccessPointLogArchive.findByAccessPointLogId", query = "SELECT g FROM GlamAccessPointLogArchive g WHERE g.accessPointLogId = :accessPointLogId"),
    @NamedQuery(name = "GlamAccessPointLogArchive.findByAccessObjectId", query = "SELECT g FROM GlamAccessPointLogArchive g WHERE g.accessObjectId = :accessObjectId"),
    @NamedQuery(name = "GlamAccessPointLogArchive.findByAccessObjectSerialNo", query = "SELECT g FROM GlamAccessPointLogArchive g WHERE g.accessObjectSerialNo = :accessObjectSerialNo"),
    @NamedQuery(name = "GlamAccessPointLogArchive.findByKeyLogTime", query = "SELECT g FROM GlamAccessPointLogArchive g WHERE g.keyLogTime = :keyLogTime"),
    @NamedQuery(name = "GlamAccessPointLogArchive.findByTransactionId", query = "SELECT g FROM GlamAccessPointLogArchive g WHERE g.transactionId = :transactionId"),
    @NamedQuery(name = "GlamAccessPointLogArchive.findByKeyholderId", query = "SELECT g FROM GlamAccessPointLogArchive g WHERE g.keyholderId = :keyholderId")})
public class GlamAccessPointLogArchive implements IPrimaryKey, Serializable {

    public GlamPoint getGlamPoint() {
        return glamPoint;
    }

    public void setGlamPoint(GlamPoint glamPoint) {
        this.glamPoint = glamPoint;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(Integer notificationId) {
        this.notificationId = notificationId;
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

    // The field is a primitive, so it holds 0 where the live log would hold null. A live entry
    // with no lock id therefore archives as 0.
    public long getLockRfId() {
        return lockRfId;
    }

    public void setLockRfId(long lockRfId) {
        this.lockRfId = lockRfId;
    }
    
    private static final long serialVersionUID = 1L;
    // No generator is declared. fromLogEntry fills this from the live entry, and the constructors
    // or setters fill it otherwise.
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

    // Not optional but primitive, so it is 0 unless a constructor or setter sets it.
    @Basic(optional = false)
    @Column(name = "key_log_time")
    private int keyLogTime;
    // Stored through Hibernate Spatial's GeometryUserType as a JTS Point, and may be null.
    @Lob
    @Column(name = "ap_log_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point apLogLocation;
    @Column(name = "transaction_id")
    private String transactionId;
    @Column(name = "keyholder_id")
    private String keyholderId;
    @Column(name = "lock_rf_id")
    private long lockRfId;

    // This association supplies the value written to log_notification_id.
    @JoinColumn(name = "log_notification_id", referencedColumnName = "notification_id")
    @ManyToOne(optional = true)
    private GlamNotification logNotificationId;
    // This mirrors log_notification_id as loaded and is never written from this field.
    @Column(name = "log_notification_id", insertable = false, updatable = false)
    private Integer notificationId;

    @Column(name = "point_id")
    private String pointId;

    // Read-only joins over columns already mapped as plain fields, and a missing target row yields
    // null. Unlike the live log, these joins carry no ForeignKey annotation.
    @JoinColumn(name = "point_id", referencedColumnName = "point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamPoint glamPoint;

    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamAccessPoint glamAccessPoint;

    @JoinColumn(name = "keyholder_id", referencedColumnName = "user_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamObjholder glamObjHolder;

    @JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamAccessObjectKey glamAccessObjectKey;

    // JPA needs this constructor. fromLogEntry also starts from it before copying values in.
    public GlamAccessPointLogArchive() {
    }

    public GlamAccessPointLogArchive(String accessPointLogId) {
        this.accessPointLogId = accessPointLogId;
    }

    public GlamAccessPointLogArchive(String accessPointLogId, int keyLogTime) {
        this.accessPointLogId = accessPointLogId;
        this.keyLogTime = keyLogTime;
    }

    // This writes the same field as setAccessPointLogId.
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

    // Builds a new archive entity from a live entry without persisting it. A null log throws
    // NullPointerException on the first getter call. Values and entity references are handed over
    // as they are, so the archive shares the same GlamNotification, GlamPoint, GlamAccessPoint,
    // GlamObjholder and GlamAccessObjectKey instances as the source.
    public static GlamAccessPointLogArchive fromLogEntry(GlamAccessPointLog log) {
        GlamAccessPointLogArchive archive = new GlamAccessPointLogArchive();

        archive.setAccessObjectId(log.getAccessObjectId());
        archive.setAccessObjectSerialNo(log.getAccessObjectSerialNo());
        archive.setAccessPointId(log.getAccessPointId());
        // The id is copied as well, so archiving the same entry twice gives two archive entities
        // with the same key.
        archive.setAccessPointLogId(log.getAccessPointLogId());
        archive.setApLogLocation(log.getApLogLocation());
        archive.setKeyLogTime(log.getKeyLogTime());
        archive.setKeyholderId(log.getKeyholderId());
        // The live getter has already turned a null lock id into 0, which fits this primitive
        // setter.
        archive.setLockRfId(log.getLockRfId());
        // Both notification fields are copied, but only logNotificationId decides the stored
        // column, since notificationId is not insertable.
        archive.setLogNotificationId(log.getLogNotificationId());
        archive.setNotificationId(log.getNotificationId());
        archive.setPointId(log.getPointId());
        archive.setTransactionId(log.getTransactionId());
        // These joined objects are copied for use in memory. On insert, the stored ids come from
        // the plain columns copied above, because the join columns are not insertable.
        archive.setGlamAccessObjectKey(log.getGlamAccessObjectKey());
        archive.setGlamAccessPoint(log.getGlamAccessPoint());
        archive.setGlamObjHolder(log.getGlamObjHolder());
        archive.setGlamPoint(log.getGlamPoint());

        return archive;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A null id gives 0, and otherwise the String hash is used. This matches equals, which
        // also reads only the id.
        hash += (accessPointLogId != null ? accessPointLogId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamAccessPointLogArchive)) {
            return false;
        }
        GlamAccessPointLogArchive other = (GlamAccessPointLogArchive) object;
        // Two entries with null ids pass both checks and are equal, while null against a set id is
        // unequal. Because instanceof is used, a subclass with the same id compares equal.
        if ((this.accessPointLogId == null && other.accessPointLogId != null) || (this.accessPointLogId != null && !this.accessPointLogId.equals(other.accessPointLogId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamAccessPointLogArchive[ accessPointLogId=" + accessPointLogId + " ]";
    }
    
}
