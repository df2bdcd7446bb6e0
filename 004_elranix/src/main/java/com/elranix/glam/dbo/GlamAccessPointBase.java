/*
 * Maps the shared columns of an access point row onto a JPA mapped superclass that entity
 * subclasses inherit: identity, serial number, lock, commission, safe and share states, RF and
 * replacement data, movement alarm settings, keys and firmware. It also maps the one-to-many and
 * many-to-many links to that row. Callers read and write everything through getters and setters,
 * and several enum and version accessors turn null into a fixed default so callers rarely see null
 * there. Identity for equals and hashCode rests only on accessPointId, so changing the id after an
 * instance is in a hash-based collection makes it unfindable there.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Type;

/**
 * XmlRootElement lets JAXB marshal instances, and MappedSuperclass gives the class no table of its
 * own; its mappings are copied into each entity subclass.
 */
@XmlRootElement
@MappedSuperclass
public class GlamAccessPointBase implements Serializable, IPrimaryKey {

	private static final long serialVersionUID = 1L;

	/**
	 * String primary key read by hashCode, equals and toString; it is protected so subclasses can
	 * set it directly.
	 */
	@Id
	@Basic(optional = false)
	@Column(name = "access_point_id")
	protected String accessPointId;

	/**
	 * Primitive int with optional=false; a new instance holds 0 until the two-argument constructor
	 * or the setter gives it a value.
	 */
	@Basic(optional = false)
	@Column(name = "access_point_serial_no")
	private int accessPointSerialNo;
	
	/**
	 * EnumType.STRING stores the constant's name, so renaming a constant in Lock.eLockState leaves
	 * stored rows unreadable, while reordering constants is harmless; the same holds for every
	 * STRING enum column below.
	 */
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

	/**
	 * Boxed flag: the no-argument constructor sets it to false, but the id-taking constructors
	 * leave it null, and getIsDeleted returns it as is.
	 */
	@Column(name = "is_deleted")
	private Boolean isDeleted;

	/**
	 * Starts at 1 in every constructor; it is a plain column without JPA's Version annotation, so
	 * the provider does not raise it on update and callers must set it themselves.
	 */
	@Column(name = "version")
	private Integer version = 1;
	
	/**
	 * TIMESTAMP keeps both the date and the time of day.
	 */
	@Column(name = "last_changed_on")
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    private Date lastChangedOn;

	@Column(name = "last_changed_by")
    private String lastChangedBy;
	
	/** 
	 * 	SerialNum of lock that will replace this
	 */
	@Column(name = "ap_replacement_serial_no")
	private Integer accessPointReplacementSerialNo;

	/**
	 *	RF Id associated with an access point. 
	 */
	@Column(name = "access_point_rf_id")
	private long accessPointRfId;
	
	/**
	 * Stored through the Hibernate Spatial GeometryUserType named in Type rather than a basic
	 * mapping; apMovementLastPos below uses the same mapping.
	 */
	@Lob
    @Column(name = "access_point_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point accessPointLocation;
	

	/**
	 *	RF Id of the access point that is the replacement for this one. 
	 */
	@Column(name = "access_point_rf_replacement")
	private Long accessPointReplacementRf;


	/**
	 *	Type of access point.
	 */
	@Column(name = "access_point_type")
	private int accessPointType;


	/**
	 *	Shared status of lock
	 */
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
	
	/**
	 * Primitive, so it is false on any new object until set, and a stored row cannot hold an
	 * unknown value here.
	 */
	@Column(name = "ap_movement_alarm_enabled" )
	private boolean apMovementAlarmEnabled;
	
	
	/*
	 *	BSS Comms interface information 
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "ap_comms_interface")
	private IShareLockEnums.eLockCommsInterface commsInterface;
	/**
	 * Raw byte arrays: the getters and setters hand out and keep the same array instance, so
	 * changing the array after a get or set changes the entity's state too.
	 */
	@Column(name = "ap_private_key")
	private byte[] privateKey;
	@Column(name = "ap_firmware_version")
	private String firmwareVersion;
	@Column(name = "ap_pending_key")
	private byte[] pendingKey;
	@Column(name = "ap_feature_mask")
	private Integer featureMask;
	@Column(name = "ap_private_key_commission_on")
	private Integer privateKeyCommissionedOn;

	/**
	 * No cascade: log rows load lazily and are not saved or removed along with the access point;
	 * the log's glamAccessPoint field owns the foreign key.
	 */
	@OneToMany(mappedBy="glamAccessPoint", fetch=FetchType.LAZY)
	private Collection<GlamAccessPointLog> accessPointLogs;

	/**
	 * CascadeType.ALL spreads persist, merge, remove and refresh of the access point to each
	 * element; mappedBy means the child's glamAccessPoint field decides the stored link, so adding
	 * to this collection alone does not set it.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
	protected Collection<GlamDomainAccessPoint> glamDomainAccessPointCollection;
	
	@OneToMany(cascade=CascadeType.ALL, mappedBy="glamAccessPoint")
	protected Collection<GlamSrmSharedAccessPoint> sharedAccessPoints;

	@OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
	protected Collection<GlamSrmStakeholderAccessPoint> stakeholderAccessPoints;
	
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
	protected Collection<GlamSupervisorSchedule> supervisorSchedules;
	
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint", fetch=FetchType.LAZY)
	protected Collection<GlamActionable> actionLogs;

	@OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint", fetch=FetchType.LAZY)
	private Collection<GlamTransactionSchedule> glamTransactionScheduleCollection;

	/**
	 * Transient fields are held only in memory and never read from or written to a column; they
	 * stay null after loading until a caller uses the setters.
	 */
	@Transient
	private String atmName;
	@Transient
	private String atmSerial;
	
	/**
	 * XmlTransient keeps this collection out of JAXB output; the other XmlTransient getters below
	 * do the same for their collections.
	 */
	@XmlTransient
	public Collection<GlamActionable> getActionLogs() {
		return actionLogs;
	}
	public void setActionLogs(Collection<GlamActionable> actionLogs) {
		this.actionLogs = actionLogs;
	}
	
	/**
	 * Inverse side of the many-to-many: GlamTag's glamAccessPointCollection owns the join, so only
	 * changes made on the tag side are stored.
	 */
	@ManyToMany(mappedBy = "glamAccessPointCollection")
	private Set<GlamTag> glamTagCollection;

	@Column(name = "in_lockdown")
	private boolean inLockdown;
	
	/**
	 * No-argument constructor, which JPA needs to build instances; it sets the flags and share
	 * status that the id-taking constructors leave untouched.
	 */
	public GlamAccessPointBase() {
		isDeleted = false;
		inLockdown = false;
		apMovementAlarmEnabled = false;
		lockShareStatus = IShareLockEnums.eLockShareStatus.NONE;
	}

	public Point getAccessPointLocation() {
		return accessPointLocation;
	}
	public void setAccessPointLocation(Point accessPointLocation) {
		this.accessPointLocation = accessPointLocation;
	}
	public Long getAccessPointReplacementRf() {
		return accessPointReplacementRf;
	}
	public void setAccessPointReplacementRf(Long accessPointReplacementRf) {
		this.accessPointReplacementRf = accessPointReplacementRf;
	}
	public long getAccessPointRfId() {
		return accessPointRfId;
	}

	public void setAccessPointRfId(long accessPointRfId) {
		this.accessPointRfId = accessPointRfId;
	}

	public int getAccessPointType() {
		return accessPointType;
	}

	public void setAccessPointType(int accessPointType) {
		this.accessPointType = accessPointType;
	}
	public boolean isInLockdown() {
		return inLockdown;
	}
	public void setInLockdown(boolean inLockdown) {
		this.inLockdown = inLockdown;
	}

	public Collection<GlamAccessPointLog> getAccessPointLogs() {
		return accessPointLogs;
	}
	public void setAccessPointLogs(Collection<GlamAccessPointLog> accessPointLogs) {
		this.accessPointLogs = accessPointLogs;
	}

	public Collection<GlamDomainAccessPoint> getGlamDomainAccessPointCollection() {
		return glamDomainAccessPointCollection;
	}

	public void setGlamDomainAccessPointCollection(Collection<GlamDomainAccessPoint> glamDomainAccessPointCollection) {
		this.glamDomainAccessPointCollection = glamDomainAccessPointCollection;
	}

	public Set<GlamTag> getGlamTagCollection() {
		return glamTagCollection;
	}

	public void setGlamTagCollection(Set<GlamTag> glamTagCollection) {
		this.glamTagCollection = glamTagCollection;
	}


	public Integer getAccessPointReplacementSerialNo() {
		return accessPointReplacementSerialNo;
	}

	public void setAccessPointReplacementSerialNo(Integer accessPointReplacementSerialNo) {
		this.accessPointReplacementSerialNo = accessPointReplacementSerialNo;
	}

	@XmlTransient
	public Collection<GlamSrmSharedAccessPoint> getSharedAccessPoints() {
		return sharedAccessPoints;
	}

	public void setSharedAccessPoints(Collection<GlamSrmSharedAccessPoint> sharedAccessPoints) {
		this.sharedAccessPoints = sharedAccessPoints;
	}

	public Integer getApKeyReplacedLatch() {
		return apKeyReplacedLatch;
	}

	public void setApKeyReplacedLatch(Integer apKeyReplacedLatch) {
		this.apKeyReplacedLatch = apKeyReplacedLatch;
	}

	public Integer getApKeyReplacedLock() {
		return apKeyReplacedLock;
	}

	public void setApKeyReplacedLock(Integer apKeyReplacedLock) {
		this.apKeyReplacedLock = apKeyReplacedLock;
	}

	public String getApLastAccessedBy() {
		return apLastAccessedBy;
	}

	public void setApLastAccessedBy(String apLastAccessedBy) {
		this.apLastAccessedBy = apLastAccessedBy;
	}

	@XmlTransient
	public Collection<GlamTransactionSchedule> getGlamTransactionScheduleCollection() {
		return glamTransactionScheduleCollection;
	}

	public void setGlamTransactionScheduleCollection(
			Collection<GlamTransactionSchedule> glamTransactionScheduleCollection) {
		this.glamTransactionScheduleCollection = glamTransactionScheduleCollection;
	}

	/**
	 * Does not run the no-argument constructor, so isDeleted and lockShareStatus stay null, though
	 * getAccessPointShareStatus still reports NONE; inLockdown and apMovementAlarmEnabled are
	 * primitives and are false anyway.
	 */
	public GlamAccessPointBase(String accessPointId) {
		this.accessPointId = accessPointId;
	}
	public GlamAccessPointBase(String accessPointId, int accessPointSerialNo) {
		this.accessPointId = accessPointId;
		this.accessPointSerialNo = accessPointSerialNo;
	}
	
	/**
	 * Same effect as setAccessPointId.
	 */
	public void setId(String id) {
		this.accessPointId = id;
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
	/**
	 * Null reads as UNKNOWN without being stored, so a row loaded with an empty status column
	 * keeps that null until the setter is called.
	 */
	public Lock.eLockState getAccessPointStatus() {
		if(accessPointStatus==null)
			return Lock.eLockState.UNKNOWN;
		return accessPointStatus;
	}
	/**
	 * Null is stored as UNKNOWN, so after this setter the field is never null.
	 */
	public void setAccessPointStatus(Lock.eLockState accessPointStatus) {
		if(accessPointStatus==null)
			this.accessPointStatus = Lock.eLockState.UNKNOWN;
		else
			this.accessPointStatus = accessPointStatus;
	}
	/**
	 * Null reads as DISCOVERED; as with the status pair, the getter does not write back, and the
	 * setter replaces null with the same default.
	 */
	public Lock.eLockCommissionState getAccessPointComStatus() {
		if(accessPointComStatus==null)
			return Lock.eLockCommissionState.DISCOVERED;
		return accessPointComStatus;
	}
	public void setAccessPointComStatus(Lock.eLockCommissionState accessPointComStatus) {
		if(accessPointComStatus==null)
			this.accessPointComStatus = Lock.eLockCommissionState.DISCOVERED;
		else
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
	/**
	 * Unlike the other enum getters, this one returns the raw field, which can be null for a fresh
	 * object or a null column; only the setter maps null, and it maps it to BUSY.
	 */
	public Lock.eLockSafeState getAccessPointSafeStatus() {
		return accessPointSafeStatus;
	}
	public void setAccessPointSafeStatus(Lock.eLockSafeState accessLockSafeStatus) {
		if(accessLockSafeStatus==null)
			this.accessPointSafeStatus = Lock.eLockSafeState.BUSY;
		else
			this.accessPointSafeStatus = accessLockSafeStatus;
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
	/**
	 * Unlike the other defaulting getters, this one writes 1 back into the field when it is null,
	 * so merely reading it can change the entity's state.
	 */
	public Integer getVersion() {
		if (this.version == null) {
			this.version = 1;
		}
		return version;
	}
	public void setVersion(Integer version) {
		if (version == null) {
			this.version = 1;
		}
		else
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

	public Point getApMovementLastPos() {
		return apMovementLastPos;
	}
	public void setApMovementLastPos(Point apMovementLastPos) {
		this.apMovementLastPos = apMovementLastPos;
	}
	public Double getApMovementRadius() {
		return apMovementRadius;
	}
	public void setApMovementRadius(Double apMovementRadius) {
		this.apMovementRadius = apMovementRadius;
	}
	public boolean isApMovementAlarmEnabled() {
		return apMovementAlarmEnabled;
	}
	public void setApMovementAlarmEnabled(boolean apMovementAlarmEnabled) {
		this.apMovementAlarmEnabled = apMovementAlarmEnabled;
	}
	@XmlTransient
	public Collection<GlamSrmStakeholderAccessPoint> getStakeholderAccessPoints() {
		return stakeholderAccessPoints;
	}
	public void setStakeholderAccessPoints(Collection<GlamSrmStakeholderAccessPoint> stakeholderAccessPoints) {
		this.stakeholderAccessPoints = stakeholderAccessPoints;
	}

	/**
	 * The property name differs from the field lockShareStatus; null reads as NONE.
	 */
	public IShareLockEnums.eLockShareStatus getAccessPointShareStatus() {
		if(lockShareStatus==null)
			return IShareLockEnums.eLockShareStatus.NONE;
		return lockShareStatus;
	}
	public void setAccessPointShareStatus(IShareLockEnums.eLockShareStatus shareStatus) {
		if(shareStatus==null)
			this.lockShareStatus = IShareLockEnums.eLockShareStatus.NONE;
		else
			this.lockShareStatus = shareStatus;
	}
	public IShareLockEnums.eLockCommsInterface getCommsInterface() {
		return commsInterface;
	}
	public void setCommsInterface(IShareLockEnums.eLockCommsInterface commsInterface) {
		this.commsInterface = commsInterface;
	}
	public byte[] getPrivateKey() {
		return privateKey;
	}
	public void setPrivateKey(byte[] privateKey) {
		this.privateKey = privateKey;
	}
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public byte[] getPendingKey() {
		return pendingKey;
	}
	public void setPendingKey(byte[] pendingKey) {
		this.pendingKey = pendingKey;
	}
	public Integer getFeatureMask() {
		return featureMask;
	}
	public void setFeatureMask(Integer featureMask) {
		this.featureMask = featureMask;
	}
	public Integer getPrivateKeyCommissionedOn() {
		return privateKeyCommissionedOn;
	}
	public void setPrivateKeyCommissionedOn(Integer privateKeyCommissionedOn) {
		this.privateKeyCommissionedOn = privateKeyCommissionedOn;
	}
	
	@XmlTransient
	public Collection<GlamSupervisorSchedule> getSupervisorSchedules() {
		return supervisorSchedules;
	}
	public void setSupervisorSchedules(Collection<GlamSupervisorSchedule> supervisorSchedules) {
		this.supervisorSchedules = supervisorSchedules;
	}


	public String getAtmName() {
		return atmName;
	}

	@Transient
	public void setAtmName(String atmName) {
		this.atmName = atmName;
	}

	public String getAtmSerial() {
		return atmSerial;
	}

	@Transient
	public void setAtmSerial(String atmSerial) {
		this.atmSerial = atmSerial;
	}

	/**
	 * Depends only on accessPointId: a null id hashes to 0, and the hash changes if the id is set
	 * later.
	 */
	@Override
	public int hashCode() {
		int hash = 0;
		hash += (accessPointId != null ? accessPointId.hashCode() : 0);
		return hash;
	}

	/**
	 * Two objects match when the argument is a GlamAccessPoint and the ids are equal or both null;
	 * any other argument, including null, gives false.
	 */
	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof GlamAccessPoint)) {
			return false;
		}
		GlamAccessPoint other = (GlamAccessPoint) object;
		// Example: ids "A" and "A" give true, null and "A" give false, and null and null give
		// true.
		if ((this.accessPointId == null && other.accessPointId != null) || (this.accessPointId != null && !this.accessPointId.equals(other.accessPointId))) {
			return false;
		}
		return true;
	}
	@Override
	public String toString() {
		// Reports the GlamAccessPoint class name and the id only, never the other fields.
		return "com.elranix.glam.dbo.GlamAccessPoint[ accessPointId=" + accessPointId + " ]";
	}
}
