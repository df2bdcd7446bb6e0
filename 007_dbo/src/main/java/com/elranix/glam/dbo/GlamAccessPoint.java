/*
 * Maps one row of glam_access_point to an object that JPA persists and JAXB can marshal. It holds
 * lock state enums, radio and serial identifiers, spatial positions, audit fields and links to
 * child records. Because @Id sits on a field, the persistence provider reads and writes fields
 * directly. So the null-to-default logic in several setters runs only for application calls, and
 * the matching getters repeat that default for values loaded from the database. Identity for
 * equals and hashCode rests on accessPointId alone. The other side owns each child collection
 * through mappedBy, so a child is linked by setting its own glamAccessPoint reference, not by
 * adding it here.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Type;

/**
 * JOINED inheritance stores any subclass columns in a separate table joined on access_point_id.
 * The named queries below select over GlamAccessPoint, so JPQL polymorphism returns subclass
 * instances from them as well.
 */
@Entity
@Table(name = "glam_access_point")
@Inheritance(strategy = InheritanceType.JOINED)
@XmlRootElement
@NamedQueries({
    // Each named query filters one mapped field by equality against a parameter of the same name.
    // For example, findByIsDeleted needs setParameter("isDeleted", Boolean.FALSE), and it matches
    // no row whose is_deleted is NULL, because SQL equality never matches NULL.
    @NamedQuery(name = "GlamAccessPoint.findAll", query = "SELECT g FROM GlamAccessPoint g"),
    @NamedQuery(name = "GlamAccessPoint.findByAccessPointId", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointId = :accessPointId"),
    @NamedQuery(name = "GlamAccessPoint.findByAccessPointSerialNo", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointSerialNo = :accessPointSerialNo"),
    @NamedQuery(name = "GlamAccessPoint.findByAccessPointStatus", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointStatus = :accessPointStatus"),
    @NamedQuery(name = "GlamAccessPoint.findByAccessPointComStatus", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointComStatus = :accessPointComStatus"),
    @NamedQuery(name = "GlamAccessPoint.findByAccessPointDescription", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointDescription = :accessPointDescription"),
    @NamedQuery(name = "GlamAccessPoint.findByAccessPointComment", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointComment = :accessPointComment"),
    @NamedQuery(name = "GlamAccessPoint.findByAccessPointSafeStatus", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointSafeStatus = :accessPointSafeStatus"),
    @NamedQuery(name = "GlamAccessPoint.findByAccessPointLastStatusChange", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointLastStatusChange = :accessPointLastStatusChange"),
    @NamedQuery(name = "GlamAccessPoint.findByIsDeleted", query = "SELECT g FROM GlamAccessPoint g WHERE g.isDeleted = :isDeleted"),
    @NamedQuery(name = "GlamAccessPoint.findByVersion", query = "SELECT g FROM GlamAccessPoint g WHERE g.version = :version"),
    @NamedQuery(name = "GlamAccessPoint.findByLastChangedOn", query = "SELECT g FROM GlamAccessPoint g WHERE g.lastChangedOn = :lastChangedOn"),
    @NamedQuery(name = "GlamAccessPoint.findByLastChangedBy", query = "SELECT g FROM GlamAccessPoint g WHERE g.lastChangedBy = :lastChangedBy")})

public class GlamAccessPoint implements Serializable, IPrimaryKey
{
	// Kept at 1; changing it makes instances serialized under the old value fail to deserialize.
	private static final long serialVersionUID = 1L;
	
	// String primary key assigned by the application, since no generated-value annotation is
	// present. It must be set before persist, through a constructor, setId or setAccessPointId.
	@Id
	@Basic(optional = false)
	@Column(name = "access_point_id")
	protected String accessPointId;
	
	// Primitive int, so an instance whose serial number was never set is stored as 0 instead of
	// leaving the non-optional column empty.
	@Basic(optional = false)
	@Column(name = "access_point_serial_no")
	private int accessPointSerialNo;
	
	// The enum columns here use EnumType.STRING, so each row stores the constant's name. Renaming
	// a constant stops existing rows from mapping back to that enum, while reordering constants
	// has no effect.
	@Enumerated(EnumType.STRING)
	@Column(name = "access_point_status")
	private Lock.eLockState accessPointStatus;
	
	@Enumerated(EnumType.STRING)
	@Column(name = "access_point_com_status")
	private Lock.eLockCommissionState accessPointComStatus;
	
	@Enumerated(EnumType.STRING)
	@Column(name = "access_point_safe_status")
	private Lock.eLockSafeState accessPointSafeStatus;
	
	@Column(name = "access_point_description")
	protected String accessPointDescription;
	
	@Column(name = "access_point_comment")
	private String accessPointComment;
	
	@Column(name = "access_point_last_status_change")
	private Integer accessPointLastStatusChange;
	
	@Column(name = "is_deleted")
	private Boolean isDeleted;
	
	// Plain column with a Java initializer of 1, not a JPA @Version field. The provider neither
	// checks nor increments it, so any bumping is up to callers of setVersion.
	@Column(name = "version")
	private Integer version = 1;
	
	@Column(name = "last_changed_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;
	
	@Column(name = "last_changed_by")
	private String lastChangedBy;
	
	@Column(name = "ap_replacement_serial_no")
	private Integer accessPointReplacementSerialNo;
	
	// Primitive long, so an instance created without an RF id persists 0.
	@Column(name = "access_point_rf_id")
	private long accessPointRfId;
	
	// Point values go through the Hibernate Spatial geometry user type; apMovementLastPos below
	// uses the same mapping.
	@Lob
	@Column(name = "access_point_location")
	@Type(type = "org.hibernatespatial.GeometryUserType")
	private Point accessPointLocation;
	
	@Column(name = "access_point_rf_replacement")
	private Long accessPointReplacementRf;
	
	@Column(name = "access_point_type")
	private int accessPointType;
	
	// Exposed through getAccessPointShareStatus and setAccessPointShareStatus rather than
	// accessors named after the field. The column mapping follows the field because of field
	// access.
	@Enumerated(EnumType.STRING)
	@Column(name = "ap_share_status")
	private IShareLockEnums.eLockShareStatus lockShareStatus;
	
	@Column(name = "ap_key_replaced_serial_no")
	private Integer apKeyReplacedLock;
	
	@Column(name = "ap_key_replaced_latch")
	private Integer apKeyReplacedLatch;
	
	@Column(name = "ap_last_access_by")
	private String apLastAccessedBy;
	
	@Column(name = "ap_movement_radius")
	private Double apMovementRadius;
	
	@Lob
	@Column(name = "ap_movement_last_pos")
	@Type(type = "org.hibernatespatial.GeometryUserType")
	private Point apMovementLastPos;
	
	@Column(name = "ap_movement_alarm_enabled")
	private boolean apMovementAlarmEnabled;
	
	@Enumerated(EnumType.STRING)
	@Column(name = "ap_comms_interface")
	private Lock.eLockCommsInterface apCommsInterface;
	
	// The MAC string lives in the column glam_access_pointcol, so native SQL must use that column
	// name, while JPQL uses lockMAC.
	@Column(name = "glam_access_pointcol")
	private String lockMAC;
	
	// Defaults to 0, and both accessors below turn null into 0. Callers therefore see 0 whether
	// the value was never set, set to null, or loaded as NULL; the getter handles that last case.
	@Column(name = "ap_access_mode")
	private Integer accessMode = 0;
	
	// Log entries have no cascade, so persisting or removing this access point leaves them alone;
	// they are saved and deleted on their own. The collection is lazy and loads on first access
	// inside an open persistence context.
	@OneToMany(mappedBy = "glamAccessPoint", fetch = FetchType.LAZY)
	private Collection<GlamAccessPointLog> accessPointLogs;
	
	// CascadeType.ALL propagates persist, merge, remove, refresh and detach to the children in
	// this and the other cascading collections. Removing an access point also removes its domain
	// links, shares, stakeholder links, supervisor schedules, actionables, transaction schedules
	// and devices.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
	protected Collection<GlamDomainAccessPoint> glamDomainAccessPointCollection;
	
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
	protected Collection<GlamSrmSharedAccessPoint> sharedAccessPoints;
	
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
	protected Collection<GlamSrmStakeholderAccessPoint> stakeholderAccessPoints;
	
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
	protected Collection<GlamSupervisorSchedule> supervisorSchedules;
	
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint", fetch = FetchType.LAZY)
	protected Collection<GlamActionable> actionLogs;
	
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint", fetch = FetchType.LAZY)
	private Collection<GlamTransactionSchedule> glamTransactionScheduleCollection;
	
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint", fetch = FetchType.LAZY)
	private Collection<Device> devices;
	
	// Inverse side of a many-to-many owned by GlamTag.glamAccessPointCollection. Changes made only
	// to this set are not written to the join table, and no cascade applies.
	@ManyToMany(mappedBy = "glamAccessPointCollection")
	private Set<GlamTag> glamTagCollection;
	
	// Primitive boolean, so it persists false when never set.
	@Column(name = "in_lockdown")
	private boolean inLockdown;
		
    // JPA and JAXB need this no-argument constructor to instantiate the class. It fills the
    // defaults: not deleted, not in lockdown, movement alarm off, share status NONE and comms
    // interface RF. The other constructors skip these assignments, leaving isDeleted,
    // lockShareStatus and apCommsInterface null until set.
    public GlamAccessPoint()
    {
    	// isDeleted is a Boolean, so this explicit false lets findByIsDeleted with false match new
    	// rows once they are saved.
    	this.isDeleted = false;
    	this.inLockdown = false;
    	this.apMovementAlarmEnabled = false;
    	
    	// The share status accessors also map null back to NONE, but the comms interface setter
    	// stores null as given.
    	this.lockShareStatus = IShareLockEnums.eLockShareStatus.NONE;
    	this.apCommsInterface = Lock.eLockCommsInterface.RF;
    }
    
    //================================================================================================
    @XmlTransient
    public Collection<GlamActionable> getActionLogs()
	{
		// This getter is @XmlTransient, so JAXB leaves actionables out of the XML. The same holds
		// for shared access points, transaction schedules, stakeholder links, devices and
		// supervisor schedules, while the log, domain and tag collections carry no such marker.
		return actionLogs;
	}
	//============================================================
	public void setActionLogs(Collection<GlamActionable> actionLogs)
	{
		this.actionLogs = actionLogs;
	}
	//============================================================
	public Point getAccessPointLocation()
	{
		return accessPointLocation;
	}
	//============================================================
	public void setAccessPointLocation(Point accessPointLocation)
	{
		this.accessPointLocation = accessPointLocation;
	}
	//============================================================
	public Long getAccessPointReplacementRf()
	{
		return accessPointReplacementRf;
	}
	//============================================================
	public void setAccessPointReplacementRf(Long accessPointReplacementRf)
	{
		this.accessPointReplacementRf = accessPointReplacementRf;
	}
	//============================================================
	public long getAccessPointRfId()
	{
		return this.accessPointRfId;
	}
	//============================================================
	public void setAccessPointRfId(long accessPointRfId)
	{
		this.accessPointRfId = accessPointRfId;
	}
	//============================================================
	public int getAccessPointType()
	{
		return this.accessPointType;
	}
	//============================================================
	public void setAccessPointType(int accessPointType)
	{
		this.accessPointType = accessPointType;
	}
	//============================================================
	public boolean isInLockdown()
	{
		return this.inLockdown;
	}
	//============================================================
	public void setInLockdown(boolean inLockdown)
	{
		this.inLockdown = inLockdown;
	}
	//================================================================================================
	public Collection<GlamAccessPointLog> getAccessPointLogs()
	{
		return accessPointLogs;
	}
	//============================================================
	public void setAccessPointLogs(Collection<GlamAccessPointLog> glamAccessFixedLock)
	{
		// Only replaces the collection reference. It does not set each log's glamAccessPoint, and
		// that reference is what links a log in the database.
		this.accessPointLogs = glamAccessFixedLock;
	}
	//================================================================================================
    public Collection<GlamDomainAccessPoint> getGlamDomainAccessPointCollection()
	{
		return glamDomainAccessPointCollection;
	}
	//============================================================
	public void setGlamDomainAccessPointCollection(Collection<GlamDomainAccessPoint> glamDomainAccessPointCollection)
	{
		this.glamDomainAccessPointCollection = glamDomainAccessPointCollection;
	}
	//============================================================
	public Set<GlamTag> getGlamTagCollection()
	{
		return glamTagCollection;
	}
	//============================================================
	public void setGlamTagCollection(Set<GlamTag> glamTagCollection)
	{
		this.glamTagCollection = glamTagCollection;
	}
	//============================================================
    public Integer getAccessPointReplacementSerialNo()
    {
    	return this.accessPointReplacementSerialNo;
    }
    //============================================================
    public void setAccessPointReplacementSerialNo(Integer accessPointReplacementSerialNo)
    {
    	this.accessPointReplacementSerialNo = accessPointReplacementSerialNo;
    }
	//============================================================
    @XmlTransient
    public Collection<GlamSrmSharedAccessPoint> getSharedAccessPoints()
    {
    	return this.sharedAccessPoints;
    }
    //============================================================
    public void setSharedAccessPoints(Collection<GlamSrmSharedAccessPoint> sharedAccessPoints)
    {
    	this.sharedAccessPoints = sharedAccessPoints;
    }
    //============================================================
    public Integer getApKeyReplacedLatch()
	{
		return apKeyReplacedLatch;
	}
	//============================================================
	public void setApKeyReplacedLatch(Integer apKeyReplacedLatch)
	{
		this.apKeyReplacedLatch = apKeyReplacedLatch;
	}
    //============================================================
    public Integer getApKeyReplacedLock()
	{
		return apKeyReplacedLock;
	}
	//============================================================
	public void setApKeyReplacedLock(Integer apKeyReplacedLock)
	{
		this.apKeyReplacedLock = apKeyReplacedLock;
	}
	//============================================================
	public String getApLastAccessedBy()
	{
		return apLastAccessedBy;
	}
	//============================================================
	public void setApLastAccessedBy(String apLastAccessedBy)
	{
		this.apLastAccessedBy = apLastAccessedBy;
	}
    //============================================================
    @XmlTransient
    public Collection<GlamTransactionSchedule> getGlamTransactionScheduleCollection()
	{
		return glamTransactionScheduleCollection;
	}
	//============================================================
	public void setGlamTransactionScheduleCollection(Collection<GlamTransactionSchedule> glamTransactionScheduleCollection)
	{
		this.glamTransactionScheduleCollection = glamTransactionScheduleCollection;
	}
	//================================================================================================
	public GlamAccessPoint(String accessPointId)
    {
        // Assigns only the id, so the field initializers give version 1, accessMode 0 and
        // inLockdown false, but the no-argument constructor's defaults are not applied.
        this.accessPointId = accessPointId;
    }
	//============================================================
    public GlamAccessPoint(String accessPointId, int accessPointSerialNo)
    {
        this.accessPointId = accessPointId;
        // Like the single-argument form, plus the serial number; the other fields keep only their
        // initializers.
        this.accessPointSerialNo = accessPointSerialNo;
    }
	//============================================================
    public void setId(String id)
    {
    	// Writes the same field as setAccessPointId. JPA requires the primary key of an entity
    	// that is already managed to stay unchanged.
    	this.accessPointId = id;
    }
	//============================================================
    public String getAccessPointId()
    {
        return accessPointId;
    }
	//============================================================
    public void setAccessPointId(String accessPointId)
    {
        this.accessPointId = accessPointId;
    }
	//============================================================
    public int getAccessPointSerialNo()
    {
        return accessPointSerialNo;
    }
	//============================================================
    public void setAccessPointSerialNo(int accessPointSerialNo)
    {
        this.accessPointSerialNo = accessPointSerialNo;
    }
	//============================================================
    public Lock.eLockState getAccessPointStatus()
    {
    	// A field-access load can leave the field null when the column is NULL, so the getter
    	// reports UNKNOWN. The setter stores UNKNOWN for null, so after any setter call the field
    	// itself is never null.
    	if (accessPointStatus == null)
    	{
    		return Lock.eLockState.UNKNOWN;
    	}
    	else
    	{
    		return accessPointStatus;
    	}
    }
    //============================================================
    public void setAccessPointStatus(Lock.eLockState accessPointStatus)
    {
    	if (accessPointStatus == null)
    	{
    		this.accessPointStatus = Lock.eLockState.UNKNOWN;
    	}
    	else
    	{
    		this.accessPointStatus = accessPointStatus;
    	}
    }
	//============================================================
    public Lock.eLockCommissionState getAccessPointComStatus()
    {
    	// Same pattern with DISCOVERED: a null from the database or from a setter call reads as
    	// DISCOVERED.
    	if (accessPointComStatus == null)
    	{
    		return Lock.eLockCommissionState.DISCOVERED;
    	}
    	else
    	{
    		return accessPointComStatus;
    	}
    }
    //============================================================
    public void setAccessPointComStatus(Lock.eLockCommissionState accessPointComStatus)
    {
    	if (accessPointComStatus == null)
    	{
    		this.accessPointComStatus = Lock.eLockCommissionState.DISCOVERED;
    	}
    	else
    	{
    		this.accessPointComStatus = accessPointComStatus;
    	}
    }
	//============================================================
    public String getAccessPointDescription()
    {
        return accessPointDescription;
    }
	//============================================================
    public void setAccessPointDescription(String accessPointDescription)
    {
        this.accessPointDescription = accessPointDescription;
    }
	//============================================================
    public String getAccessPointComment()
    {
        return accessPointComment;
    }
	//============================================================
    public void setAccessPointComment(String accessPointComment)
    {
        this.accessPointComment = accessPointComment;
    }
	//============================================================
    public Lock.eLockSafeState getAccessPointSafeStatus()
    {
        // Returns the field as stored, so a NULL column loaded by the provider reaches callers as
        // null; only setAccessPointSafeStatus substitutes BUSY.
        return accessPointSafeStatus;
    }
	//============================================================
    public void setAccessPointSafeStatus(Lock.eLockSafeState accessPointSafeStatus)
    {
    	if (accessPointSafeStatus == null)
    	{
    		this.accessPointSafeStatus = Lock.eLockSafeState.BUSY;
    	}
    	else
    	{
    		this.accessPointSafeStatus = accessPointSafeStatus;
    	}
    }
	//============================================================
    public Integer getAccessPointLastStatusChange()
    {
        return accessPointLastStatusChange;
    }
	//============================================================
    public void setAccessPointLastStatusChange(Integer accessPointLastStatusChange)
    {
        this.accessPointLastStatusChange = accessPointLastStatusChange;
    }
	//============================================================
    public Boolean getIsDeleted()
    {
        return isDeleted;
    }
	//============================================================
    public void setIsDeleted(Boolean isDeleted)
    {
        this.isDeleted = isDeleted;
    }
	//============================================================
    public Integer getVersion()
    {
    	// Repairs a null version to 1 in the field itself. For example, a managed row loaded with
    	// version NULL becomes dirty after one getVersion call and is updated with version = 1
    	// when the transaction flushes.
    	if (this.version == null)
    	{
    		this.version = 1;
    	}
    	
        return version;
    }
	//============================================================
    public void setVersion(Integer version)
    {
    	// Null resets to 1, matching the initializer and getVersion, so the stored value is 1 or
    	// whatever non-null number the caller passes.
    	if (version == null)
    	{
    		this.version = 1;
    	}
    	else
    	{
    		this.version = version;
    	}
    }
	//============================================================
    public Date getLastChangedOn()
    {
        return lastChangedOn;
    }
	//============================================================
    public void setLastChangedOn(Date lastChangedOn)
    {
        this.lastChangedOn = lastChangedOn;
    }
	//============================================================
    public String getLastChangedBy()
    {
        return lastChangedBy;
    }
	//============================================================
    public void setLastChangedBy(String lastChangedBy)
    {
        this.lastChangedBy = lastChangedBy;
    }
	//============================================================
    public Point getApMovementLastPos()
	{
		return apMovementLastPos;
	}
	//============================================================
	public void setApMovementLastPos(Point apMovementLastPos)
	{
		this.apMovementLastPos = apMovementLastPos;
	}
    //============================================================
    public Double getApMovementRadius()
	{
		return apMovementRadius;
	}
	//============================================================
	public void setApMovementRadius(Double apMovementRadius)
	{
		this.apMovementRadius = apMovementRadius;
	}
	//============================================================
	public boolean isApMovementAlarmEnabled()
	{
		return apMovementAlarmEnabled;
	}
	//============================================================
	public void setApMovementAlarmEnabled(boolean apMovementAlarmEnabled)
	{
		this.apMovementAlarmEnabled = apMovementAlarmEnabled;
	}
	//============================================================
	@XmlTransient
	public Collection<GlamSrmStakeholderAccessPoint> getStakeholderAccessPoints()
	{
		return this.stakeholderAccessPoints;		
	}
	//============================================================
	public void setStakeholderAccessPoints(Collection<GlamSrmStakeholderAccessPoint> stakeholderAccessPoints)
	{
		this.stakeholderAccessPoints = stakeholderAccessPoints;
	}
	//============================================================
	@XmlTransient
	public Collection<Device> getDevices()
	{
		return devices;
	}
	//============================================================
	public void setDevices(Collection<Device> devices)
	{
		this.devices = devices;
	}
	//============================================================
	public Lock.eLockCommsInterface getApCommsInterface()
	{
		return apCommsInterface;
	}
	//============================================================
	public void setApCommsInterface(Lock.eLockCommsInterface apCommsInterface)
	{
		this.apCommsInterface = apCommsInterface;
	}
	//============================================================
	public String getLockMAC()
	{
		return this.lockMAC;
	}
	//============================================================
	public void setLockMAC(String lockMAC)
	{
		this.lockMAC = lockMAC;
	}
	//============================================================
	public IShareLockEnums.eLockShareStatus getAccessPointShareStatus()
    {
    	// Null reads as NONE. An instance built by a String constructor has a null field until the
    	// setter runs, so it reads NONE here yet persists NULL in ap_share_status.
    	if (lockShareStatus == null)
    	{
    		return IShareLockEnums.eLockShareStatus.NONE;
    	}
    	else
    	{
    		return lockShareStatus;
    	}
    }
    //============================================================
    public void setAccessPointShareStatus(IShareLockEnums.eLockShareStatus lockShareStatus)
    {
    	if (lockShareStatus == null)
    	{
    		this.lockShareStatus = IShareLockEnums.eLockShareStatus.NONE;
    	}
    	else
    	{
    		this.lockShareStatus = lockShareStatus;
    	}
    }
	//============================================================
    public Integer getAccessMode()
	{
		// Null maps to 0 on both read and write, matching the initializer; autoboxing turns the
		// literal 0 into an Integer.
		if (accessMode == null)
			return 0;
		else
			return accessMode;
	}
	//============================================================
	public void setAccessMode(Integer accessMode)
	{
		if (accessMode == null)
			this.accessMode = 0;
		else
			this.accessMode = accessMode;
	}
    //============================================================
	@XmlTransient
    public Collection<GlamSupervisorSchedule> getSupervisorSchedules()
	{
		return supervisorSchedules;
	}
    //============================================================
	public void setSupervisorSchedules(Collection<GlamSupervisorSchedule> supervisorSchedules)
	{
		this.supervisorSchedules = supervisorSchedules;
	}
	
    //============================================================
    @Override
    public int hashCode()
    {
        // The hash comes from the id alone, so it agrees with equals, and an instance without an
        // id hashes to 0. The id must stay unchanged while the instance sits in a hash-based
        // collection, or lookups miss it.
        int hash = 0;
        hash += (accessPointId != null ? accessPointId.hashCode() : 0);
        return hash;
    }
	//============================================================
    @Override
    public boolean equals(Object object)
    {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamAccessPoint))
        {
            return false;
        }
        GlamAccessPoint other = (GlamAccessPoint) object;
        // Ids compare by String.equals, and when both are null the check falls through. So two
        // fresh new GlamAccessPoint() instances count as equal, two instances with id "A1" are
        // equal, and "A1" against null is not. Because of instanceof, a subclass instance equals a
        // base instance with the same id.
        if ((this.accessPointId == null && other.accessPointId != null) || (this.accessPointId != null && !this.accessPointId.equals(other.accessPointId)))
        {
            return false;
        }
        // Reached when both ids are null or both are equal strings; no other field takes part.
        return true;
    }
	//============================================================
    @Override
    public String toString()
    {
        // The text carries only the id, so printing an entity never touches the lazy collections
        // or triggers a load.
        return "com.elranix.glam.dbo.GlamAccessPoint[ accessPointId=" + accessPointId + " ]";
    }
}
