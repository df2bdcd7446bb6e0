/*
 * Maps the glam_his_access_point table, where each row stores a copy of one access point's fields
 * together with the reason for the entry in hisAction. The access point is referenced only by the
 * plain string accessPointId, with no association, so a history row loads without touching any
 * other table. The database assigns the hisId key on insert, and equals and hashCode compare only
 * that key. The enum states are stored by constant name, and two Point columns are converted
 * through the Hibernate Spatial geometry user type. One named query reads the whole table.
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

/**
 * The class name GlamHisAccessPoint is used in JPQL, and the physical table is
 * glam_his_access_point.
 */
@Entity
@Table(name = "glam_his_access_point")
@XmlRootElement
@NamedQueries({
    // Returns every history row, for every access point, with no filter or ordering; callers must
    // filter or sort on their side.
    @NamedQuery(name = "GlamHisAccessPoint.findAll", query = "SELECT g FROM GlamHisAccessPoint g"),})
public class GlamHisAccessPoint implements Serializable
{

  // Fixed serial version for Serializable.
  private static final long serialVersionUID = 1L;
  // With IDENTITY the database assigns the key during the insert, so a new instance has a null
  // hisId until it has been inserted.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Basic(optional = false)
  @Column(name = "his_id")
  private Long hisId;
  // Marked non-optional, so it must be set before an insert; it is a plain value and is not
  // checked against the access point table.
  @Basic(optional = false)
  @Column(name = "access_point_id")
  private String accessPointId;
  // Primitive column, so an instance that was never given a serial number stores 0 rather than
  // null.
  @Basic(optional = false)
  @Column(name = "access_point_serial_no")
  private int accessPointSerialNo;
  // Stored by constant name, so renaming a constant breaks reading existing rows, while reordering
  // the constants does not.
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
  // Primitive long, which defaults to 0, unlike the nullable Long of accessPointRfReplacement
  // below.
  @Column(name = "access_point_rf_id")
  private long accessPointRfId;
  // The type string names the Hibernate Spatial user type that turns the Point into its database
  // geometry form and back; the name must match the library on the classpath.
  @Lob
  @Column(name = "access_point_location")
  @Type(type = "org.hibernatespatial.GeometryUserType")
  private Point accessPointLocation;
  // Nullable Long, so a missing replacement can be stored as null.
  @Column(name = "access_point_rf_replacement")
  private Long accessPointRfReplacement;
  @Column(name = "glam_access_pointcol")
  private String glamAccessPointcol;
  @Column(name = "access_point_type")
  private Integer accessPointType;
  // The share status is also stored by enum constant name.
  @Enumerated(EnumType.STRING)
  @Column(name = "ap_share_status")
  private IShareLockEnums.eLockShareStatus apShareStatus;
  @Column(name = "ap_key_replaced_serial_no")
  private Integer apKeyReplacedSerialNo;
  @Column(name = "ap_key_replaced_latch")
  private Integer apKeyReplacedLatch;
  /**
   * reason for history entry generation
   */
  @Column(name = "his_action")
  private String hisAction;
  /**
   * last access by, replicated from glam_access_point
   */
  @Column(name = "ap_last_access_by")
  private String apLastAccessBy;
  // Nullable Double radius; no unit is defined here.
  @Column(name = "ap_movement_radius")
  private Double apMovementRadius;
  // Second geometry column, converted by the same spatial user type as accessPointLocation.
  @Lob
  @Column(name = "ap_movement_last_pos")
  @Type(type = "org.hibernatespatial.GeometryUserType")
  private Point apMovementLastPos;
  // Nullable Boolean, so the column can hold true, false or null.
  @Column(name = "ap_movement_alarm_enabled")
  private Boolean apMovementAlarmEnabled;

  // No-argument constructor, which JPA and JAXB need in order to create instances.
  public GlamHisAccessPoint()
  {
  }

  // Sets only hisId; rows with a database-assigned key get their id filled in on insert anyway.
  public GlamHisAccessPoint(Long hisId)
  {
    this.hisId = hisId;
  }

  // Fills the key and the two columns marked non-optional; every other field stays null, or 0 for
  // accessPointRfId.
  public GlamHisAccessPoint(Long hisId, String accessPointId, int accessPointSerialNo)
  {
    this.hisId = hisId;
    this.accessPointId = accessPointId;
    this.accessPointSerialNo = accessPointSerialNo;
  }

  public Long getHisId()
  {
    return hisId;
  }

  public void setHisId(Long hisId)
  {
    this.hisId = hisId;
  }

  public String getAccessPointId()
  {
    return accessPointId;
  }

  public void setAccessPointId(String accessPointId)
  {
    this.accessPointId = accessPointId;
  }

  public int getAccessPointSerialNo()
  {
    return accessPointSerialNo;
  }

  public void setAccessPointSerialNo(int accessPointSerialNo)
  {
    this.accessPointSerialNo = accessPointSerialNo;
  }

  public Lock.eLockState getAccessPointStatus()
  {
    return accessPointStatus;
  }

  public void setAccessPointStatus(Lock.eLockState accessPointStatus)
  {
    this.accessPointStatus = accessPointStatus;
  }

  public Lock.eLockCommissionState getAccessPointComStatus()
  {
    return accessPointComStatus;
  }

  public void setAccessPointComStatus(Lock.eLockCommissionState accessPointComStatus)
  {
    this.accessPointComStatus = accessPointComStatus;
  }

  public String getAccessPointDescription()
  {
    return accessPointDescription;
  }

  public void setAccessPointDescription(String accessPointDescription)
  {
    this.accessPointDescription = accessPointDescription;
  }

  public String getAccessPointComment()
  {
    return accessPointComment;
  }

  public void setAccessPointComment(String accessPointComment)
  {
    this.accessPointComment = accessPointComment;
  }

  public Lock.eLockSafeState getAccessPointSafeStatus()
  {
    return accessPointSafeStatus;
  }

  public void setAccessPointSafeStatus(Lock.eLockSafeState accessPointSafeStatus)
  {
    this.accessPointSafeStatus = accessPointSafeStatus;
  }

  public Boolean getAccessPointIsOwner()
  {
    return accessPointIsOwner;
  }

  public void setAccessPointIsOwner(Boolean accessPointIsOwner)
  {
    this.accessPointIsOwner = accessPointIsOwner;
  }

  public Integer getAccessPointLastStatusChange()
  {
    return accessPointLastStatusChange;
  }

  public void setAccessPointLastStatusChange(Integer accessPointLastStatusChange)
  {
    this.accessPointLastStatusChange = accessPointLastStatusChange;
  }

  public Boolean getIsDeleted()
  {
    return isDeleted;
  }

  public void setIsDeleted(Boolean isDeleted)
  {
    this.isDeleted = isDeleted;
  }

  public Integer getVersion()
  {
    return version;
  }

  public void setVersion(Integer version)
  {
    this.version = version;
  }

  public Date getLastChangedOn()
  {
    return lastChangedOn;
  }

  public void setLastChangedOn(Date lastChangedOn)
  {
    this.lastChangedOn = lastChangedOn;
  }

  public String getLastChangedBy()
  {
    return lastChangedBy;
  }

  public void setLastChangedBy(String lastChangedBy)
  {
    this.lastChangedBy = lastChangedBy;
  }

  public Integer getApReplacementSerialNo()
  {
    return apReplacementSerialNo;
  }

  public void setApReplacementSerialNo(Integer apReplacementSerialNo)
  {
    this.apReplacementSerialNo = apReplacementSerialNo;
  }

  public Boolean getInLockdown()
  {
    return inLockdown;
  }

  public void setInLockdown(Boolean inLockdown)
  {
    this.inLockdown = inLockdown;
  }

  public long getAccessPointRfId()
  {
    return accessPointRfId;
  }

  public void setAccessPointRfId(long accessPointRfId)
  {
    this.accessPointRfId = accessPointRfId;
  }

  public Point getAccessPointLocation()
  {
    return accessPointLocation;
  }

  public void setAccessPointLocation(Point accessPointLocation)
  {
    this.accessPointLocation = accessPointLocation;
  }

  public Long getAccessPointRfReplacement()
  {
    return accessPointRfReplacement;
  }

  public void setAccessPointRfReplacement(Long accessPointRfReplacement)
  {
    this.accessPointRfReplacement = accessPointRfReplacement;
  }

  public String getGlamAccessPointcol()
  {
    return glamAccessPointcol;
  }

  public void setGlamAccessPointcol(String glamAccessPointcol)
  {
    this.glamAccessPointcol = glamAccessPointcol;
  }

  public Integer getAccessPointType()
  {
    return accessPointType;
  }

  public void setAccessPointType(Integer accessPointType)
  {
    this.accessPointType = accessPointType;
  }

  public IShareLockEnums.eLockShareStatus getApShareStatus()
  {
    return apShareStatus;
  }

  public void setApShareStatus(IShareLockEnums.eLockShareStatus apShareStatus)
  {
    this.apShareStatus = apShareStatus;
  }

  public Integer getApKeyReplacedSerialNo()
  {
    return apKeyReplacedSerialNo;
  }

  public void setApKeyReplacedSerialNo(Integer apKeyReplacedSerialNo)
  {
    this.apKeyReplacedSerialNo = apKeyReplacedSerialNo;
  }

  public Integer getApKeyReplacedLatch()
  {
    return apKeyReplacedLatch;
  }

  public void setApKeyReplacedLatch(Integer apKeyReplacedLatch)
  {
    this.apKeyReplacedLatch = apKeyReplacedLatch;
  }

  public String getHisAction()
  {
    return hisAction;
  }

  public void setHisAction(String hisAction)
  {
    this.hisAction = hisAction;
  }

  public String getApLastAccessBy()
  {
    return apLastAccessBy;
  }

  public void setApLastAccessBy(String apLastAccessBy)
  {
    this.apLastAccessBy = apLastAccessBy;
  }

  public Double getApMovementRadius()
  {
    return apMovementRadius;
  }

  public void setApMovementRadius(Double apMovementRadius)
  {
    this.apMovementRadius = apMovementRadius;
  }

  public Point getApMovementLastPos()
  {
    return apMovementLastPos;
  }

  public void setApMovementLastPos(Point apMovementLastPos)
  {
    this.apMovementLastPos = apMovementLastPos;
  }

  public Boolean getApMovementAlarmEnabled()
  {
    return apMovementAlarmEnabled;
  }

  public void setApMovementAlarmEnabled(Boolean apMovementAlarmEnabled)
  {
    this.apMovementAlarmEnabled = apMovementAlarmEnabled;
  }

  // The hash uses only hisId, so it goes from 0 to the key's hash once the database assigns the
  // id; an unsaved instance kept in a HashSet across the insert can no longer be found there.
  @Override
  public int hashCode()
  {
    int hash = 0;
    hash += (hisId != null ? hisId.hashCode() : 0);
    return hash;
  }

  // Equality uses only hisId, so rows with the same key are equal whatever their other fields
  // hold.
  @Override
  public boolean equals(Object object)
  {
    // TODO: Warning - this method won't work in the case the id fields are not set
    if (!(object instanceof GlamHisAccessPoint))
    {
      return false;
    }
    GlamHisAccessPoint other = (GlamHisAccessPoint) object;
    // Worked cases: ids 5 and 5 give true; 5 and null give false because Long.equals(null) is
    // false; null and null give true, so any two unsaved history rows compare equal.
    if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId)))
    {
      return false;
    }
    return true;
  }

  @Override
  public String toString()
  {
    // Shows only the key, so two unsaved rows both print hisId=null.
    return "com.elranix.glam.dbo.GlamHisAccessPoint[ hisId=" + hisId + " ]";
  }

}
