/*
 * Defines the shared JPA column mappings for action log records; as a @MappedSuperclass it has no
 * table of its own, so each entity subclass carries these columns in its own table. Each record
 * holds a caller-assigned actionId, a type and a state stored as enum names, and plain string ids
 * for the access object, access point, user, stakeholder, transaction and point. Each of those ids
 * is also mapped as a read-only many-to-one association on the same column. The string fields are
 * what get written, and the associations are only loaded from them. Identity, hashing and equality
 * depend on actionId alone.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.ActionableLog;
import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * this is a base class for all actions which saved in GLAM.
 * this class contains the relevant data, mostly foreign references.
 *
 */
@XmlRootElement()
@MappedSuperclass
public abstract class GlamActionableBase implements IPrimaryKey, Serializable
{

  /**
   * Fixed serial version for Serializable.
   */
  private static final long serialVersionUID = 1L;
  @Id
  /**
   * sql id
   */
  @Basic(optional = false)
  @Column(name = "action_id")
  private String actionId;
  /**
   * action log type
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "action_type")
  private ActionableLog.eActionLogType actionType;
  /**
   * access object of the action.<br>
   * Access Objects identifies a user which has Access Points ("Schlie√üelemente")<br>
   * like Keys, Aggregates or Complete Plans<br>
   */
  @Column(name = "access_object_id")
  private String accessObjectId;
  /**
   * access point of the action this is always a device
   */
  @Column(name = "access_point_id")
  private String accessPointId;
  /**
   * This is the field that writes usr_id; the user association below only reads that column.
   */
  @Column(name = "usr_id")
  private String usrId;
  /**
   * action log state
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "action_state")
  private ActionableLog.eActionLogState actionState;
  /**
   * last changed by
   */
  @Column(name = "changed_by")
  private String changedBy;
  /**
   * TS on which the changes was made
   */
  @Column(name = "changed_on")
  @Temporal(TemporalType.TIMESTAMP)
  private Date changedOn;
  /**
   * reserved for the StakeHolder Id
   */
  @Column(name = "stakeholder_id")
  private String stakeholderId;
  /**
   * if there is a transaction id -> then it is possible to query all logs from
   * a transaction!<br>
   */
  @Column(name = "transaction_id")
  private String transactionId;
  /**
   * used for older log entries to decide, weather a log can be cleared or not.
   */
  @Column(name = "clearable")
  private boolean clearable = true;
  /**
   * Nullable column whose unit is not set here; getTimeActionLogged turns a null into 0.
   */
  @Column(name = "time_action_logged")
  private Integer timeActionLogged;
  /**
   * This is the field that writes point_id; glamPoint below is loaded from the same column.
   */
  @Column(name = "point_id")
  private String pointId;
  /**
   * The Java name differs from the column: the value is stored in gka_id.
   */
  @Column(name = "gka_id")
  private Integer keyAssignmentId;
  /**
   * Shares access_object_id with accessObjectId; insertable and updatable are false, so only the
   * string field writes the column, and setting this object never changes the stored id.
   * NotFoundAction.IGNORE loads null instead of failing when the id matches no row.
   */
  @JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
  @ManyToOne(optional = true)
  @NotFound(action = NotFoundAction.IGNORE)
  private GlamAccessObject glamAccessObject;
  /**
   * Read-only view of access_point_id, under the same rules as glamAccessObject: change
   * accessPointId to change the stored reference.
   */
  @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
  @ManyToOne(optional = true)
  @NotFound(action = NotFoundAction.IGNORE)
  private GlamAccessPoint glamAccessPoint;
  /**
   * Read-only association on transaction_id; a transaction id with no matching transaction row
   * loads as null.
   */
  @JoinColumn(name = "transaction_id", referencedColumnName = "transaction_id", insertable = false, updatable = false)
  @ManyToOne(optional = true)
  @NotFound(action = NotFoundAction.IGNORE)
  private GlamTransaction glamTransaction;
  /**
   * Read-only association on usr_id; write usrId to change which user is stored.
   */
  @JoinColumn(name = "usr_id", referencedColumnName = "usr_id", insertable = false, updatable = false)
  @ManyToOne(optional = true)
  @NotFound(action = NotFoundAction.IGNORE)
  private BaseUserOnly user;
  /**
   * The join is from stakeholder_id here to sh_id on the stakeholder table, not to a column of the
   * same name.
   */
  @JoinColumn(name = "stakeholder_id", referencedColumnName = "sh_id", insertable = false, updatable = false)
  @ManyToOne(optional = true)
  @NotFound(action = NotFoundAction.IGNORE)
  private GlamSrmStakeholder stakeholder;

  /**
   * Read-only association on point_id; write pointId to change the stored reference.
   */
  @JoinColumn(name = "point_id", referencedColumnName = "point_id", insertable = false, updatable = false)
  @ManyToOne(optional = true)
  @NotFound(action = NotFoundAction.IGNORE)
  private GlamPoint glamPoint;

  /**
   * No-argument constructor, which JPA and JAXB need in order to create instances.
   */
  public GlamActionableBase()
  {
  }

  /**
   * Sets only the primary key and leaves every other column at its field default, for example
   * clearable as true.
   */
  public GlamActionableBase(String actionId)
  {
    this();
    this.actionId = actionId;
  }

  /**
   * Writes the same field as setActionId.
   */
  public void setId(final String id)
  {
    this.actionId = id;
  }

  public GlamAccessObject getGlamAccessObject()
  {
    return glamAccessObject;
  }

  public void setGlamAccessObject(GlamAccessObject glamAccessObject)
  {
    this.glamAccessObject = glamAccessObject;
  }

  public GlamAccessPoint getGlamAccessPoint()
  {
    return glamAccessPoint;
  }

  public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint)
  {
    this.glamAccessPoint = glamAccessPoint;
  }

  public GlamTransaction getGlamTransaction()
  {
    return glamTransaction;
  }

  public void setGlamTransaction(GlamTransaction glamTransaction)
  {
    this.glamTransaction = glamTransaction;
  }

  public BaseUserOnly getUser()
  {
    return user;
  }

  public void setUser(BaseUserOnly user)
  {
    this.user = user;
  }

  public String getActionId()
  {
    return actionId;
  }

  public void setActionId(String actionId)
  {
    this.actionId = actionId;
  }

  public ActionableLog.eActionLogType getActionType()
  {
    return actionType;
  }

  public void setActionType(ActionableLog.eActionLogType actionType)
  {
    this.actionType = actionType;
  }

  public String getAccessObjectId()
  {
    return accessObjectId;
  }

  public void setAccessObjectId(String accessObjectId)
  {
    this.accessObjectId = accessObjectId;
  }

  public String getAccessPointId()
  {
    return accessPointId;
  }

  public void setAccessPointId(String accessPointId)
  {
    this.accessPointId = accessPointId;
  }

  public String getUsrId()
  {
    return usrId;
  }

  public void setUsrId(String usrId)
  {
    this.usrId = usrId;
  }

  public ActionableLog.eActionLogState getActionState()
  {
    return actionState;
  }

  public void setActionState(ActionableLog.eActionLogState actionState)
  {
    this.actionState = actionState;
  }

  public String getChangedBy()
  {
    return changedBy;
  }

  public void setChangedBy(String changedBy)
  {
    this.changedBy = changedBy;
  }

  public Date getChangedOn()
  {
    return changedOn;
  }

  public void setChangedOn(Date changedOn)
  {
    this.changedOn = changedOn;
  }

  public String getStakeholderId()
  {
    return stakeholderId;
  }

  public void setStakeholderId(String stakeholderId)
  {
    this.stakeholderId = stakeholderId;
  }

  public String getTransactionId()
  {
    return transactionId;
  }

  public void setTransactionId(String transactionId)
  {
    this.transactionId = transactionId;
  }

  public boolean isClearable()
  {
    return clearable;
  }

  public void setClearable(boolean clearable)
  {
    this.clearable = clearable;
  }

  /**
   * Never returns null: for example, a null column value gives 0, while the field itself stays
   * null until the setter is called.
   */
  public Integer getTimeActionLogged()
  {
    return this.timeActionLogged == null ? 0 : this.timeActionLogged;
  }

  public void setTimeActionLogged(Integer timeActionLogged)
  {
    this.timeActionLogged = timeActionLogged;
  }

  public GlamSrmStakeholder getStakeholder()
  {
    return stakeholder;
  }

  public void setStakeholder(GlamSrmStakeholder stakeholder)
  {
    this.stakeholder = stakeholder;
  }

  public String getPointId()
  {
    return pointId;
  }

  public void setPointId(String pointId)
  {
    this.pointId = pointId;
  }

  public GlamPoint getGlamPoint()
  {
    return glamPoint;
  }

  public void setGlamPoint(GlamPoint glamPoint)
  {
    this.glamPoint = glamPoint;
  }

  public Integer getKeyAssignmentId()
  {
    return keyAssignmentId;
  }

  public void setKeyAssignmentId(Integer keyAssignmentId)
  {
    this.keyAssignmentId = keyAssignmentId;
  }

  /**
   * The hash depends only on actionId, so every instance with no id hashes to 0, and changing the
   * id after the object is put in a hash collection makes it unreachable there.
   */
  @Override
  public int hashCode()
  {
    int hash = 0;
    hash += (actionId != null ? actionId.hashCode() : 0);
    return hash;
  }

  /**
   * Because the check is instanceof on the base class, two different subclasses with the same
   * actionId compare equal.
   */
  @Override
  public boolean equals(Object object)
  {
    // TODO: Warning - this method won't work in the case the id fields are not set
    if (!(object instanceof GlamActionableBase))
    {
      return false;
    }
    GlamActionableBase other = (GlamActionableBase) object;
    // Worked cases: ids "a" and "a" give true; "a" and null give false; null and null pass both
    // tests and give true, so any two id-less instances are equal.
    if ((this.actionId == null && other.actionId != null) || (this.actionId != null && !this.actionId.equals(other.actionId)))
    {
      return false;
    }
    return true;
  }

  @Override
  public String toString()
  {
    // The printed class name is fixed text and does not follow the runtime subclass.
    return "com.elranix.glam.dbo.GlamActionable[ actionId=" + actionId + " ]";
  }

}
