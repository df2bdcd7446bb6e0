/*
 * Maps one row of the glam_his_access_point table to a JPA entity that JAXB can also marshal. It
 * holds an access point's identifiers, lock states, locations and movement settings, together with
 * hisAction and change metadata. The database assigns hisId on insert, and hashCode, equals and
 * toString depend on that field alone. accessPointId is held as a plain string with no JPA
 * relationship. The remaining methods are plain getters and setters with no checks or derived
 * values, so any consistency between fields is left to callers, such as a replacement serial
 * number against the current one.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "glam_his_access_point")
@XmlRootElement
@NamedQueries({
    // The JPQL here returns every row of the entity with no filter on isDeleted or accessPointId,
    // so callers filter any narrower set themselves.
    @NamedQuery(name = "GlamHisAccessPoint.findAll", query = "SELECT g FROM GlamHisAccessPoint g")})
public class GlamHisAccessPoint implements Serializable {
    private static final long serialVersionUID = 1L;
    // With IDENTITY the database fills hisId at insert, so it stays null on a new instance until
    // the persist is flushed; identity methods below read nothing else.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;
    // A primitive int that is also non-optional, so a new instance starts at 0 rather than null;
    // the three-argument constructor is the only one that sets it.
    @Basic(optional = false)
    @Column(name = "access_point_serial_no")
    private int accessPointSerialNo;
    // Each of the four state fields here uses EnumType.STRING and stores the constant's name.
    // Renaming a constant in Lock or IShareLockEnums leaves stored names that no longer match,
    // while reordering constants is harmless.
    @Enumerated(EnumType.STRING)
    @Column(name = "access_point_status")
    private Lock.eLockState accessPointStatus;
    @Enumerated(EnumType.STRING)
    @Column(name = "access_point_com_status")
    private Lock.eLockCommissionState accessPointComStatus;
    @Column(name = "access_point_description")
    private String accessPointDescription;
    @Column(name = "access_point_comment")
    private String accessPointComment;
    @Enumerated(EnumType.STRING)
    @Column(name = "access_point_safe_status")
    private Lock.eLockSafeState accessPointSafeStatus;
    @Column(name = "access_point_is_owner")
    private Boolean accessPointIsOwner;
    // An Integer rather than a @Temporal Date, so JPA passes whatever it holds through
    // unconverted.
    @Column(name = "access_point_last_status_change")
    private Integer accessPointLastStatusChange;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "version")
    private Integer version;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "ap_replacement_serial_no")
    private Integer apReplacementSerialNo;
    @Column(name = "in_lockdown")
    private Boolean inLockdown;
    // Primitive long, so it reads 0 when never set, whereas accessPointRfReplacement below is a
    // nullable Long that can tell an absent value from zero.
    @Column(name = "access_point_rf_id")
    private long accessPointRfId;
    // Both Point fields, this one and apMovementLastPos, use @Lob with the Hibernate Spatial
    // GeometryUserType to convert JTS geometry to and from the database geometry column.
    @Lob
    @Column(name = "access_point_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point accessPointLocation;
    @Column(name = "access_point_rf_replacement")
    private Long accessPointRfReplacement;
    @Column(name = "glam_access_pointcol")
    private String glamAccessPointcol;
    @Column(name = "access_point_type")
    private Integer accessPointType;
    @Enumerated(EnumType.STRING)
    @Column(name = "ap_share_status")
    private IShareLockEnums.eLockShareStatus apShareStatus;
    @Column(name = "ap_key_replaced_serial_no")
    private Integer apKeyReplacedSerialNo;
    @Column(name = "ap_key_replaced_latch")
    private Integer apKeyReplacedLatch;
    @Column(name = "his_action")
    private String hisAction;
    @Column(name = "ap_last_access_by")
    private String apLastAccessBy;
    // The movement settings are independent nullable columns. Radius, last position and alarm flag
    // are not checked against one another here, so any of them may be null while the others are
    // set.
    @Column(name = "ap_movement_radius")
    private Double apMovementRadius;
    @Lob
    @Column(name = "ap_movement_last_pos")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point apMovementLastPos;
    @Column(name = "ap_movement_alarm_enabled")
    private Boolean apMovementAlarmEnabled;
    // The field is accessMode but the column is ap_access_mode, so JPQL must use accessMode while
    // native SQL uses the column name.
    @Column(name = "ap_access_mode")
    private Integer accessMode;

    // JPA and JAXB both need this no-argument constructor; all object-typed fields stay null and
    // primitives start at 0.
    public GlamHisAccessPoint() {
    }

    public GlamHisAccessPoint(Long hisId) {
        this.hisId = hisId;
    }

    // Sets the identifier and both non-optional columns; the enum, Boolean and Point fields stay
    // null.
    public GlamHisAccessPoint(Long hisId, String accessPointId, int accessPointSerialNo) {
        this.hisId = hisId;
        this.accessPointId = accessPointId;
        this.accessPointSerialNo = accessPointSerialNo;
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public int getAccessPointSerialNo() {
        return accessPointSerialNo;
    }

    public void setAccessPointSerialNo(int accessPointSerialNo) {
        this.accessPointSerialNo = accessPointSerialNo;
    }

    public Lock.eLockState getAccessPointStatus() {
        return accessPointStatus;
    }

    public void setAccessPointStatus(Lock.eLockState accessPointStatus) {
        this.accessPointStatus = accessPointStatus;
    }

    public Lock.eLockCommissionState getAccessPointComStatus() {
        return accessPointComStatus;
    }

    public void setAccessPointComStatus(Lock.eLockCommissionState accessPointComStatus) {
        this.accessPointComStatus = accessPointComStatus;
    }

    public String getAccessPointDescription() {
        return accessPointDescription;
    }

    public void setAccessPointDescription(String accessPointDescription) {
        this.accessPointDescription = accessPointDescription;
    }

    public String getAccessPointComment() {
        return accessPointComment;
    }

    public void setAccessPointComment(String accessPointComment) {
        this.accessPointComment = accessPointComment;
    }

    public Lock.eLockSafeState getAccessPointSafeStatus() {
        return accessPointSafeStatus;
    }

    public void setAccessPointSafeStatus(Lock.eLockSafeState accessPointSafeStatus) {
        this.accessPointSafeStatus = accessPointSafeStatus;
    }

    public Boolean getAccessPointIsOwner() {
        return accessPointIsOwner;
    }

    public void setAccessPointIsOwner(Boolean accessPointIsOwner) {
        this.accessPointIsOwner = accessPointIsOwner;
    }

    public Integer getAccessPointLastStatusChange() {
        return accessPointLastStatusChange;
    }

    public void setAccessPointLastStatusChange(Integer accessPointLastStatusChange) {
        this.accessPointLastStatusChange = accessPointLastStatusChange;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Integer getApReplacementSerialNo() {
        return apReplacementSerialNo;
    }

    public void setApReplacementSerialNo(Integer apReplacementSerialNo) {
        this.apReplacementSerialNo = apReplacementSerialNo;
    }

    public Boolean getInLockdown() {
        return inLockdown;
    }

    public void setInLockdown(Boolean inLockdown) {
        this.inLockdown = inLockdown;
    }

    public long getAccessPointRfId() {
        return accessPointRfId;
    }

    public void setAccessPointRfId(long accessPointRfId) {
        this.accessPointRfId = accessPointRfId;
    }

    public Point getAccessPointLocation() {
        return accessPointLocation;
    }

    public void setAccessPointLocation(Point accessPointLocation) {
        this.accessPointLocation = accessPointLocation;
    }

    public Long getAccessPointRfReplacement() {
        return accessPointRfReplacement;
    }

    public void setAccessPointRfReplacement(Long accessPointRfReplacement) {
        this.accessPointRfReplacement = accessPointRfReplacement;
    }

    public String getGlamAccessPointcol() {
        return glamAccessPointcol;
    }

    public void setGlamAccessPointcol(String glamAccessPointcol) {
        this.glamAccessPointcol = glamAccessPointcol;
    }

    public Integer getAccessPointType() {
        return accessPointType;
    }

    public void setAccessPointType(Integer accessPointType) {
        this.accessPointType = accessPointType;
    }

    public IShareLockEnums.eLockShareStatus getApShareStatus() {
        return apShareStatus;
    }

    public void setApShareStatus(IShareLockEnums.eLockShareStatus apShareStatus) {
        this.apShareStatus = apShareStatus;
    }

    public Integer getApKeyReplacedSerialNo() {
        return apKeyReplacedSerialNo;
    }

    public void setApKeyReplacedSerialNo(Integer apKeyReplacedSerialNo) {
        this.apKeyReplacedSerialNo = apKeyReplacedSerialNo;
    }

    public Integer getApKeyReplacedLatch() {
        return apKeyReplacedLatch;
    }

    public void setApKeyReplacedLatch(Integer apKeyReplacedLatch) {
        this.apKeyReplacedLatch = apKeyReplacedLatch;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public String getApLastAccessBy() {
        return apLastAccessBy;
    }

    public void setApLastAccessBy(String apLastAccessBy) {
        this.apLastAccessBy = apLastAccessBy;
    }

    public Double getApMovementRadius() {
        return apMovementRadius;
    }

    public void setApMovementRadius(Double apMovementRadius) {
        this.apMovementRadius = apMovementRadius;
    }

    public Point getApMovementLastPos() {
        return apMovementLastPos;
    }

    public void setApMovementLastPos(Point apMovementLastPos) {
        this.apMovementLastPos = apMovementLastPos;
    }

    public Boolean getApMovementAlarmEnabled() {
        return apMovementAlarmEnabled;
    }

    public void setApMovementAlarmEnabled(Boolean apMovementAlarmEnabled) {
        this.apMovementAlarmEnabled = apMovementAlarmEnabled;
    }

    public Integer getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(Integer accessMode) {
        this.accessMode = accessMode;
    }
    
    // Hashes only hisId. For hisId 7L it returns 7, and any instance with a null hisId returns 0.
    // So hisId must not change while the instance is held in a hash-based collection.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisAccessPoint)) {
            return false;
        }
        // Trace: 3 against 3 is equal; 3 against null fails 3.equals(null); null against 9 fails
        // the first clause; null against null passes, so two unsaved instances compare equal.
        GlamHisAccessPoint other = (GlamHisAccessPoint) object;
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only hisId, so rows differing in any other column look the same in logs.
        return "com.elranix.glam.dbo.GlamHisAccessPoint[ hisId=" + hisId + " ]";
    }
    
}
