/*
 * Maps the shared columns of an access point log row for JPA/Hibernate, so entity subclasses
 * inherit them, because a mapped superclass has no table of its own. Several columns are mapped
 * twice: a plain id field that is written on insert and update, and a read-only association on the
 * same column that loads the related row. Identity, hashing and text output rest on
 * accessPointLogId alone, so the key should be set before the object goes into a hash set or map.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToOne;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Type;

@XmlRootElement
@MappedSuperclass
public class GlamAccessPointLogBase implements IPrimaryKey, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Primary key supplied by the caller, since no generation strategy is declared; setId and
     * setAccessPointLogId both write it.
     */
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
    /**
     * Not optional and a primitive, so a time that is never set is stored as 0 rather than null.
     */
    @Basic(optional = false)
    @Column(name = "key_log_time")
    private int keyLogTime;
    /**
     * Stored as a large object and converted to and from a JTS Point by the Hibernate Spatial user
     * type named here.
     */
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
    /**
     * Writable side of log_notification_id: the notification set on this association decides the
     * value stored in the column.
     */
    @JoinColumn(name = "log_notification_id", referencedColumnName = "notification_id")
    @ManyToOne(optional = true)
    private GlamNotification logNotificationId;
    /**
     * Read-only copy of the same log_notification_id column; with insertable and updatable false
     * only the association above writes it, so this value reflects what was loaded, not a
     * notification set since then.
     */
    @Column(name = "log_notification_id", insertable = false, updatable = false)
    private Integer notificationId;
    /**
     * Writable point_id value; glamPoint below only reads this column.
     */
    @Column(name = "point_id")
    private String pointId;

    /**
     * Read-only view of the row named by point_id; NotFound IGNORE makes a point_id with no
     * matching row load as null instead of raising an error.
     */
    @JoinColumn(name = "point_id", referencedColumnName = "point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamPoint glamPoint;

    /**
     * Loaded through accessPointId; replacing this object does not change the stored
     * access_point_id, only setAccessPointId does.
     */
    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamAccessPoint glamAccessPoint;

    /**
     * Joins keyholder_id to the user_id column of the holder row, so keyholderId carries a user
     * id.
     */
    @JoinColumn(name = "keyholder_id", referencedColumnName = "user_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamObjholder glamObjHolder;
    
    /**
     * Same read-only pattern for access_object_id, which accessObjectId writes.
     */
    @JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamAccessObjectKey glamAccessObjectKey;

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

    public long getLockRfId() {
        return lockRfId;
    }

    public void setLockRfId(long lockRfId) {
        this.lockRfId = lockRfId;
    }

    public GlamAccessPointLogBase() {
    }

    public GlamAccessPointLogBase(String accessPointLogId) {
        this.accessPointLogId = accessPointLogId;
    }

    public GlamAccessPointLogBase(String accessPointLogId, int keyLogTime) {
        this.accessPointLogId = accessPointLogId;
        this.keyLogTime = keyLogTime;
    }

    /**
     * Writes the same key field as setAccessPointLogId.
     */
    public void setId(String id) {
        this.accessPointLogId = id;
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

    /**
     * Uses only the key, matching equals; an object with no key hashes to 0, and setting the key
     * after the object is placed in a hash set or map leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (accessPointLogId != null ? accessPointLogId.hashCode() : 0);
        return hash;
    }

    /**
     * Only GlamAccessPointLog instances can match, and they match when their keys are equal; two
     * objects whose keys are both null compare equal.
     */
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamAccessPointLog)) {
            return false;
        }
        GlamAccessPointLog other = (GlamAccessPointLog) object;
        if ((this.accessPointLogId == null && other.accessPointLogId != null) || (this.accessPointLogId != null && !this.accessPointLogId.equals(other.accessPointLogId))) {
            return false;
        }
        return true;
    }

    /**
     * Prints the key under the GlamAccessPointLog name, whatever the runtime class is.
     */
    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamAccessPointLog[ accessPointLogId=" + accessPointLogId + " ]";
    }

}
