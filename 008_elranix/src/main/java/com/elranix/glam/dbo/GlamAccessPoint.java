/*
 * Maps one row of glam_access_point to a JPA entity that JAXB can also serialise. It holds the
 * access point's identity, its status enums, radio and key material, movement alarm settings, and
 * links to domain, sharing, schedule, log, tag and device rows. Most members are plain accessors,
 * but several getters and setters turn null into a default (UNKNOWN, DISCOVERED, BUSY, NONE, 1 or
 * 0), so callers read non-null values for those. performReplacement swaps in a replacement serial
 * number and may wipe key material. verifiedCommission promotes a pending key to the private key
 * and marks the entity COMMISSIONED. equals and hashCode rest only on accessPointId.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums.eLockCommsInterface;
import com.elranix.glam.api.IShareLockEnums.eLockShareStatus;
import com.elranix.glam.api.Lock.eLockCommissionState;
import com.elranix.glam.api.Lock.eLockSafeState;
import com.elranix.glam.api.Lock.eLockState;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Calendar;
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
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Type;

/**
 * With JOINED inheritance each subclass keeps its own table, whose rows join to glam_access_point
 * on access_point_id, so a query on this entity also returns subclass instances.
 */
@Entity
@Table(name = "glam_access_point")
@Inheritance(strategy = InheritanceType.JOINED)
@XmlRootElement
@NamedQueries({
        // Each named query matches one field exactly through a parameter of the same name. None of
        // them filters on isDeleted, so rows flagged as deleted come back unless the caller
        // queries by isDeleted.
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
public class GlamAccessPoint implements Serializable, IPrimaryKey {
    private static final long serialVersionUID = 1L;
    // No generated value is declared, so the id must be set through a constructor, setId or
    // setAccessPointId before persisting; it is protected so subclasses can read it.
    @Id
    @Basic(optional = false)
    @Column(name = "access_point_id")
    protected String accessPointId;

    // The serial number is a primitive int, so an unset value reads as 0, not null;
    // performReplacement overwrites it with the replacement serial.
    @Basic(optional = false)
    @Column(name = "access_point_serial_no")
    private int accessPointSerialNo;

    // The enum states are stored by constant name, not ordinal, so reordering constants is
    // harmless but renaming one leaves existing rows unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "access_point_status")
    private eLockState accessPointStatus;

    @Enumerated(EnumType.STRING)
    @Column(name = "access_point_com_status")
    private eLockCommissionState accessPointComStatus;

    // The setter stores BUSY for null, but the getter returns the field unchanged, so a row loaded
    // with a null column still reads as null.
    @Enumerated(EnumType.STRING)
    @Column(name = "access_point_safe_status")
    private eLockSafeState accessPointSafeStatus;

    @Column(name = "access_point_description")
    protected String accessPointDescription;

    @Column(name = "access_point_comment")
    private String accessPointComment;

    @Column(name = "access_point_last_status_change")
    private Integer accessPointLastStatusChange;

    // The no-arg constructor sets this to false; the constructors that take an id leave it null.
    @Column(name = "is_deleted")
    private Boolean isDeleted;

    // The initialiser gives 1 in every constructor. This is a plain column without @Version, so
    // nothing here increments it on update, and both the getter and the setter turn null into 1.
    @Column(name = "version")
    private Integer version = 1;

    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // performReplacement copies a non-null value into accessPointSerialNo and then always sets
    // this back to null, so it is consumed once.
    @Column(name = "ap_replacement_serial_no")
    private Integer accessPointReplacementSerialNo;
    // Primitive long, so an unset RF id reads as 0.
    @Column(name = "access_point_rf_id")
    private long accessPointRfId;
    // Stored as a Lob through the Hibernate Spatial geometry user type; apMovementLastPos below
    // uses the same mapping.
    @Lob
    @Column(name = "access_point_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point accessPointLocation;
    @Column(name = "access_point_rf_replacement")
    private Long accessPointReplacementRf;
    @Column(name = "access_point_type")
    private int accessPointType;
    @Enumerated(EnumType.STRING)
    @Column(name = "ap_share_status")
    private eLockShareStatus lockShareStatus;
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
    // Primitive, so it is never null; the no-arg constructor sets false explicitly, which matches
    // the Java default.
    @Column(name = "ap_movement_alarm_enabled")
    private boolean apMovementAlarmEnabled;

    // A null value counts as RF in isRFLock, which decides whether performReplacement may clear
    // the keys.
    @Enumerated(EnumType.STRING)
    @Column(name = "ap_comms_interface")
    private eLockCommsInterface commsInterface;

    // The getter and setter hand over the same array reference, so changing a returned array's
    // bytes changes this entity's key without calling a setter.
    @Column(name = "ap_private_key")
    private byte[] privateKey;

    @Column(name = "ap_firmware_version")
    private String firmwareVersion;

    // verifiedCommission moves this value into privateKey and clears it; performReplacement clears
    // it for an RF entity that is not COMMISSIONED.
    @Column(name = "ap_pending_key")
    private byte[] pendingKey;

    // Read and written as 0 whenever null is seen, so callers can test bits without a null check.
    @Column(name = "ap_feature_mask")
    private Integer featureMask;

    // verifiedCommission stores the caller's value here, and performReplacement resets it to 0,
    // not null, when it wipes the keys.
    @Column(name = "ap_private_key_commission_on")
    private Integer privateKeyCommissionedOn;

    // This collection has no cascade, so log rows are not saved or removed along with the access
    // point, and makes no foreign key (ForeignKey "none"): the log keeps a deleted lock's id. The
    // collections below cascade every operation, including removal.
    @OneToMany(mappedBy = "glamAccessPoint", fetch = FetchType.LAZY)
    @ForeignKey(name = "none")
    private Collection<GlamAccessPointLog> accessPointLogs;

    // CascadeType.ALL makes persist, merge and remove of this entity apply to these link rows, so
    // removing the entity deletes them. Without orphanRemoval, dropping an element from the
    // collection alone does not delete its row.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
    protected Collection<GlamDomainAccessPoint> glamDomainAccessPointCollection;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
    protected Collection<GlamSrmSharedAccessPoint> sharedAccessPoints;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
    protected Collection<GlamSrmStakeholderAccessPoint> stakeholderAccessPoints;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
    protected Collection<GlamSupervisorSchedule> supervisorSchedules;
    // Unlike accessPointLogs, these action rows are cascaded, so removing the entity removes them
    // too; lazy fetch means they load on first access inside a session.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint", fetch = FetchType.LAZY)
    protected Collection<GlamActionable> actionLogs;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint", fetch = FetchType.LAZY)
    private Collection<GlamTransactionSchedule> glamTransactionScheduleCollection;
    // Devices are cascaded with every operation, so removing this entity removes its Device rows
    // as well.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint", fetch = FetchType.LAZY)
    private Collection<Device> devices;

    // The Java name differs from the column name: JPQL uses lockMAC, native SQL
    // glam_access_pointcol.
    @Column(name = "glam_access_pointcol")
    private String lockMAC;

    // How many closes a schedule allows; 0 (also for null) allows multiple access.
    @Column(name = "ap_access_mode")
    private Integer accessMode = 0;

    // mappedBy makes GlamSiteApAsset the owning side, so setSiteApAsset alone does not change the
    // stored link; the asset's own reference must be set.
    @OneToOne(mappedBy = "glamAccessPoint")
    private GlamSiteApAsset siteApAsset;

    // atmName and atmSerial are not persisted; they hold values filled in at runtime and are lost
    // when the entity is reloaded.
    @Transient
    private String atmName;

    @Transient
    private String atmSerial;

    // This is the inverse side of the many-to-many; only changes made to GlamTag's
    // glamAccessPointCollection reach the join table.
    @ManyToMany(mappedBy = "glamAccessPointCollection")
    private Set<GlamTag> glamTagCollection;

    @Column(name = "in_lockdown")
    private boolean inLockdown;

    // familyTypeId and variantTypeId are the writable columns behind the read-only family and
    // variant associations.
    @Column(name = "ap_family_type")
    private Integer familyTypeId;

    @Column(name = "ap_variant_type")
    private Integer variantTypeId;

    // The user-defined lock type (GlamAccessPointUserType); AccessPointUserTypeDao sets it by HQL.
    @Column(name = "ap_user_type")
    private Integer userTypeId;

    @Column(name = "ap_crypt_type")
    private Integer cryptType;

    // The association reuses ap_family_type with insertable and updatable false, so only
    // familyTypeId writes the column and setFamily changes nothing stored. NotFoundAction.IGNORE
    // loads null instead of failing when the id matches no family row.
    @JoinColumn(name = "ap_family_type", referencedColumnName = "family_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAccessPointFamily family;

    // Same pattern as family: ap_variant_type is written only through variantTypeId, and a
    // dangling id loads as a null variant.
    @JoinColumn(name = "ap_variant_type", referencedColumnName = "variant_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAccessPointVariant variant;

    // Only this constructor sets the defaults below; the id constructors keep just the field
    // initialisers (version 1, accessMode 0), so isDeleted stays null there and lockShareStatus
    // reads as NONE only through its getter.
    public GlamAccessPoint() {
        this.isDeleted = false;
        this.inLockdown = false;
        this.apMovementAlarmEnabled = false;
        this.lockShareStatus = eLockShareStatus.NONE;
    }

    // @XmlTransient keeps JAXB from serialising this mapped-by collection, and likewise on the
    // other annotated collection getters; accessPointLogs, glamDomainAccessPointCollection and
    // glamTagCollection are not excluded.
    @XmlTransient
    public Collection<GlamActionable> getActionLogs() {
        return actionLogs;
    }

    public void setActionLogs(Collection<GlamActionable> actionLogs) {
        this.actionLogs = actionLogs;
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

    public void setGlamTransactionScheduleCollection(Collection<GlamTransactionSchedule> glamTransactionScheduleCollection) {
        this.glamTransactionScheduleCollection = glamTransactionScheduleCollection;
    }

    // Sets only the id; the defaults from the no-arg constructor are not applied.
    public GlamAccessPoint(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public GlamAccessPoint(String accessPointId, int accessPointSerialNo) {
        this.accessPointId = accessPointId;
        this.accessPointSerialNo = accessPointSerialNo;
    }

    // Writes the same field as setAccessPointId.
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

    // A null field reads as UNKNOWN here, but unlocked() reads the field directly and treats null
    // differently.
    public eLockState getAccessPointStatus() {
        if (accessPointStatus == null)
            return eLockState.UNKNOWN;
        return accessPointStatus;
    }

    // Storing UNKNOWN for null means the field is null only when a row is loaded with a null
    // column.
    public void setAccessPointStatus(eLockState accessPointStatus) {
        if (accessPointStatus == null)
            this.accessPointStatus = eLockState.UNKNOWN;
        else
            this.accessPointStatus = accessPointStatus;
    }

    // A null commission state reads as DISCOVERED; performReplacement, however, compares the raw
    // field, where null is simply not COMMISSIONED.
    public eLockCommissionState getAccessPointComStatus() {
        if (accessPointComStatus == null)
            return eLockCommissionState.DISCOVERED;
        return accessPointComStatus;
    }

    public void setAccessPointComStatus(eLockCommissionState accessPointComStatus) {
        if (accessPointComStatus == null)
            this.accessPointComStatus = eLockCommissionState.DISCOVERED;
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

    // Returns the raw field, which can be null even though the setter never stores null.
    public eLockSafeState getAccessPointSafeStatus() {
        return accessPointSafeStatus;
    }

    public void setAccessPointSafeStatus(eLockSafeState accessPointSafeStatus) {
        if (accessPointSafeStatus == null)
            this.accessPointSafeStatus = eLockSafeState.BUSY;
        else
            this.accessPointSafeStatus = accessPointSafeStatus;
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

    // A null version is written back as 1 during the read itself; on a managed entity that change
    // is a real field update that dirty checking will flush.
    public Integer getVersion() {
        if (version == null)
            version = 1;
        return version;
    }

    public void setVersion(Integer version) {
        if (version == null)
            this.version = 1;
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

    public byte[] getPendingKey() {
        return pendingKey;
    }

    public void setPendingKey(byte[] pendingKey) {
        this.pendingKey = pendingKey;
    }

    // The accessor names say AccessPointShareStatus, but the mapping follows the field, so JPQL
    // must use lockShareStatus.
    public eLockShareStatus getAccessPointShareStatus() {
        if (lockShareStatus == null)
            return eLockShareStatus.NONE;
        else
            return lockShareStatus;
    }

    public void setAccessPointShareStatus(eLockShareStatus lockShareStatus) {
        if (lockShareStatus == null)
            this.lockShareStatus = eLockShareStatus.NONE;
        else
            this.lockShareStatus = lockShareStatus;
    }

    public eLockCommsInterface getCommsInterface() {
        return commsInterface;
    }

    // A null interface counts as RF as well, so an entity with no interface set follows the RF
    // path in performReplacement.
    @Transient
    public boolean isRFLock() {
        return commsInterface == null || commsInterface == eLockCommsInterface.RF;
    }

    // Order matters: the serial swap sets UNCOMMISSIONED first, and the RF check below then sees
    // that state and wipes the keys. Example: replacement serial 1234 on an RF entity makes the
    // serial 1234, the state UNCOMMISSIONED, privateKeyCommissionedOn 0 and both keys null. With
    // no replacement pending, a COMMISSIONED entity keeps its keys and only the audit fields
    // change.
    @Transient
    public void performReplacement(String changedById) {
        if (getAccessPointReplacementSerialNo() != null) {
            this.setAccessPointSerialNo(this.getAccessPointReplacementSerialNo());
            setAccessPointComStatus(eLockCommissionState.UNCOMMISSIONED);
        }
        // The replacement serial is cleared even when it was already null, so calling this twice
        // does not swap twice.
        this.setAccessPointReplacementSerialNo(null);
        this.setLastChangedBy(changedById);
        // Audit fields are stamped with the current time on every call, whether or not a swap
        // happened.
        this.setLastChangedOn(Calendar.getInstance().getTime());

        if (isRFLock()) {
            // The raw field is read here, so a null state, which getAccessPointComStatus would
            // report as DISCOVERED, also leads to the keys being cleared.
            if (this.accessPointComStatus != eLockCommissionState.COMMISSIONED) {
                setPrivateKeyCommissionedOn(0);
                setPrivateKey(null);
                setPendingKey(null);
            }

        }
    }

    public void setCommsInterface(eLockCommsInterface commsInterface) {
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

    @XmlTransient
    public Collection<GlamSupervisorSchedule> getSupervisorSchedules() {
        return supervisorSchedules;
    }

    public void setSupervisorSchedules(Collection<GlamSupervisorSchedule> supervisorSchedules) {
        this.supervisorSchedules = supervisorSchedules;
    }

    public GlamSiteApAsset getSiteApAsset() {
        return siteApAsset;
    }

    public void setSiteApAsset(GlamSiteApAsset siteApAsset) {
        this.siteApAsset = siteApAsset;
    }

    public Integer getFeatureMask() {
        return featureMask == null ? 0 : featureMask;
    }

    public void setFeatureMask(Integer featureMask) {
        if (featureMask == null) {
            this.featureMask = 0;
        } else
            this.featureMask = featureMask;
    }

    public Integer getPrivateKeyCommissionedOn() {
        return privateKeyCommissionedOn;
    }

    public void setPrivateKeyCommissionedOn(Integer privateKeyCommissionedOn) {
        this.privateKeyCommissionedOn = privateKeyCommissionedOn;
    }

    public String getAtmName() {
        return atmName;
    }

    // Because @Id sits on a field, the provider maps fields, so @Transient on this and the other
    // methods has no mapping effect; atmName is excluded by its own field annotation.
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

    public Integer getFamilyTypeId() {
        return familyTypeId;
    }

    public void setFamilyTypeId(Integer familyTypeId) {
        this.familyTypeId = familyTypeId;
    }

    @XmlTransient
    public Collection<Device> getDevices() {
        return devices;
    }

    public void setDevices(Collection<Device> devices) {
        this.devices = devices;
    }

    public String getLockMAC() {
        return lockMAC;
    }

    public void setLockMAC(String lockMAC) {
        this.lockMAC = lockMAC;
    }

    // accessMode is kept non-null both ways, so a stored or passed null always becomes 0.
    public Integer getAccessMode() {
        return accessMode == null ? 0 : accessMode;
    }

    public void setAccessMode(Integer accessMode) {
        this.accessMode = accessMode == null ? 0 : accessMode;
    }

    public Integer getVariantTypeId() {
        return variantTypeId;
    }

    public void setVariantTypeId(Integer variantTypeId) {
        this.variantTypeId = variantTypeId;
    }

    public Integer getCryptType() {
        return cryptType;
    }

    public void setCryptType(Integer cryptType) {
        this.cryptType = cryptType;
    }

    public GlamAccessPointVariant getVariant() {
        return variant;
    }

    public void setVariant(GlamAccessPointVariant variant) {
        this.variant = variant;
    }

    public GlamAccessPointFamily getFamily() {
        return family;
    }

    public void setFamily(GlamAccessPointFamily family) {
        this.family = family;
    }

    // This does nothing unless a pending key exists; then it makes the pending key the private
    // key, stores commissionedOn, clears the pending key and sets COMMISSIONED. A second call
    // finds pendingKey null and changes nothing.
    @Transient
    public void verifiedCommission(Integer commissionedOn) {
        if (pendingKey != null) {
            // The pending key is copied to privateKey before pendingKey is nulled, so the same
            // array moves over and is not lost.
            setPrivateKey(pendingKey);
            setPrivateKeyCommissionedOn(commissionedOn);
            setPendingKey(null);
            setAccessPointComStatus(eLockCommissionState.COMMISSIONED);
        }
    }

    // Only the id feeds the hash, so a null id hashes to 0; changing the id of an entity already
    // held in a hash-based set leaves it filed under its old hash.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (accessPointId != null ? accessPointId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamAccessPoint)) {
            return false;
        }
        GlamAccessPoint other = (GlamAccessPoint) object;
        // Example: ids "A1" and "A1" are equal, and "A1" against a null id is not. The instanceof
        // test lets subclass instances compare equal to base instances with the same id.
        if ((this.accessPointId == null && other.accessPointId != null) || (this.accessPointId != null && !this.accessPointId.equals(other.accessPointId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the id is printed, so toString never touches the lazy collections.
        return "com.elranix.glam.dbo.GlamAccessPoint[ accessPointId=" + accessPointId + " ]";
    }

    // This reads the field, not the getter: OPEN or UNKNOWN gives true, but a null field gives
    // false even though getAccessPointStatus would report UNKNOWN for it.
    @Transient
    public boolean unlocked() {
        return this.accessPointStatus == eLockState.OPEN || this.accessPointStatus == eLockState.UNKNOWN;
    }

}
