/*
 * Maps one row of glam_access_object_key as a subclass of GlamAccessObject, joined to the parent
 * row through access_object_id, and holds a key's device, SIM, network, transaction and validation
 * settings. Each field is a column that plain getters and setters read and write with no checks,
 * so any value is stored exactly as given, including null for the boxed and object fields. The
 * named queries each select rows by equality on one field. equals, hashCode and toString all
 * depend only on the inherited accessObjectId, so an object's identity is its id and nothing else.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.Key;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;

/**
 * The primary-key join column links each row here to the parent entity's row with the same
 * access_object_id, so one key is two joined rows that share a single id.
 */
@Entity
@Table(name = "glam_access_object_key")
@PrimaryKeyJoinColumn(name = "access_object_id", referencedColumnName = "access_object_id")
@XmlRootElement
@NamedQueries({
    // Every query below compares a persistent field name, not a column name, to its parameter with
    // "=". Under SQL rules a null parameter therefore matches no rows, and renaming a field means
    // editing the query string too; findAll applies no filter.
    @NamedQuery(name = "GlamAccessObjectKey.findAll", query = "SELECT g FROM GlamAccessObjectKey g"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyGsmImei", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyGsmImei = :keyGsmImei"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeySimCardNo", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keySimCardNo = :keySimCardNo"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyMode", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyMode = :keyMode"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyTrackInterval", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyTrackInterval = :keyTrackInterval"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyBoxNo", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyBoxNo = :keyBoxNo"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeySimPin", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keySimPin = :keySimPin"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeySimPuk", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keySimPuk = :keySimPuk"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyHwVersion", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyHwVersion = :keyHwVersion"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeySwVersion", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keySwVersion = :keySwVersion"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyChargerVersion", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyChargerVersion = :keyChargerVersion"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyServerAddress", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyServerAddress = :keyServerAddress"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyServerPort", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyServerPort = :keyServerPort"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyApn", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyApn = :keyApn"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyApnUsername", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyApnUsername = :keyApnUsername"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyApnPassword", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyApnPassword = :keyApnPassword"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyTransactionDownloadStatus", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyTransactionDownloadStatus = :keyTransactionDownloadStatus"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyTracker", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyTracker = :keyTracker"),
    @NamedQuery(name = "GlamAccessObjectKey.findByKeyIsOwner", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyIsOwner = :keyIsOwner"),
    @NamedQuery(name = "GlamAccessObjectKey.findByIsDeleted", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.isDeleted = :isDeleted"),
    @NamedQuery(name = "GlamAccessObjectKey.findByLastChangedBy", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.lastChangedBy = :lastChangedBy"),
    @NamedQuery(name = "GlamAccessObjectKey.findByLastChangedOn", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.lastChangedOn = :lastChangedOn"),
    @NamedQuery(name = "GlamAccessObjectKey.findByVersion", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.version = :version")})
public class GlamAccessObjectKey extends GlamAccessObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // keyTracker maps this with EnumType.STRING, so the column holds the constant's text. Renaming
    // or removing Y or N would leave existing rows unreadable, while reordering the constants is
    // harmless.
    public enum eKeyTracker {

        Y, N
    };

    @Column(name = "key_gsm_imei")
    private String keyGsmImei;
    @Column(name = "key_sim_card_no")
    private String keySimCardNo;
    @Column(name = "key_mode")
    private String keyMode;
    @Column(name = "key_track_interval")
    private String keyTrackInterval;
    @Column(name = "key_box_no")
    private String keyBoxNo;
    @Column(name = "key_sim_pin")
    private String keySimPin;
    @Column(name = "key_sim_puk")
    private String keySimPuk;

    // The Hibernate user type named in @Type converts the JTS Point to and from key_location; the
    // field stays null until a location is set.
    @Lob
    @Column(name = "key_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point keyLocation;
    @Column(name = "key_hw_version")
    private String keyHwVersion;
    @Column(name = "key_sw_version")
    private String keySwVersion;
    @Column(name = "key_charger_version")
    private String keyChargerVersion;
    @Column(name = "key_server_address")
    private String keyServerAddress;
    @Column(name = "key_server_port")
    private String keyServerPort;
    @Column(name = "key_apn")
    private String keyApn;
    @Column(name = "key_apn_username")
    private String keyApnUsername;
    @Column(name = "key_apn_password")
    private String keyApnPassword;
    // Stored by constant name like keyTracker, so renaming a Key.eKeyDownloadState constant breaks
    // rows already written.
    @Column(name = "key_transaction_download_status")
    @Enumerated(EnumType.STRING)
    private Key.eKeyDownloadState keyTransactionDownloadStatus;
    @Enumerated(EnumType.STRING)
    @Column(name = "key_tracker")
    private eKeyTracker keyTracker;
    @Column(name = "key_is_owner")
    private Boolean keyIsOwner;
    // The false default applies only to a newly built object. A loaded entity takes whatever the
    // column holds, and because the field is boxed that can be null.
    @Column(name = "is_deleted")
    private Boolean isDeleted = false;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    // A plain column with no @Version here, so nothing in this class changes it except setVersion.
    @Column(name = "version")
    private Integer version;

    // This field and the four below have no access modifier, so other classes in
    // com.elranix.glam.dbo can reach them without the accessors. AUTOMATIC is only the default for
    // objects created in code.
    @Column(name = "key_operation_mode")
    @Enumerated(EnumType.STRING)
    Key.eKeyOperationMode keyOperationMode = Key.eKeyOperationMode.AUTOMATIC;
    // The fields from here through keyLogLogin are primitives, so a NULL in their columns cannot
    // be assigned to them. Any row that is loaded needs a value in each of these four columns.
    @Column(name = "key_transactions_limited")
    boolean keyTransactionsLimited = false;
    // The field name differs from the column key_transaction_limit, and JPQL must use
    // keyTransactionsLimit.
    @Column(name = "key_transaction_limit")
    int keyTransactionsLimit = 0;
    // keyDynamicSchedulesEnabled maps to key_allow_dynamic_transactions, so queries must use the
    // field name and SQL must use the column name.
    @Column(name = "key_allow_dynamic_transactions")
    boolean keyDynamicSchedulesEnabled = false;

    @Column(name = "key_log_login")
    boolean keyLogLogin = false;

    // Boxed Integer, so null means the column holds no value.
    @Column(name = "key_last_communication")
    private Integer lastCommunication;
    // RF is the default for new objects only; like the other enums, the column stores the
    // constant's name.
    @Column(name = "key_comms_interface")
    @Enumerated(EnumType.STRING)
    private Key.eKeyCommsInterface keyCommsInterface = Key.eKeyCommsInterface.RF;
    // New objects start validated, while keyValidatedBy and keyValidatedOn stay null until set. A
    // true flag with no validator is therefore the normal state of a fresh instance.
    @Column(name = "key_validated")
    private boolean keyValidated = true;
    @Column(name = "key_validated_by")
    private String keyValidatedBy;
    @Column(name = "key_validated_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date keyValidatedOn;

    // JPA builds instances through this no-argument constructor when it loads rows.
    public GlamAccessObjectKey() {
    }

    // Sets only the inherited id. Every other field keeps its initializer, for example isDeleted
    // false, keyOperationMode AUTOMATIC and keyValidated true.
    public GlamAccessObjectKey(String accessObjectId) {
        this();
        this.accessObjectId = accessObjectId;
    }

    public Key.eKeyOperationMode getKeyOperationMode() {
        return keyOperationMode;
    }

    public void setKeyOperationMode(Key.eKeyOperationMode keyOperationMode) {
        this.keyOperationMode = keyOperationMode;
    }

    public int getKeyTransactionsLimit() {
        return keyTransactionsLimit;
    }

    public void setKeyTransactionsLimit(int keyTransactionsLimit) {
        this.keyTransactionsLimit = keyTransactionsLimit;
    }

    // keyTransactionsLimited and keyTransactionsLimit are stored independently, and neither setter
    // checks or changes the other.
    public boolean isKeyTransactionsLimited() {
        return keyTransactionsLimited;
    }

    public void setKeyTransactionsLimited(boolean keyTransactionsLimited) {
        this.keyTransactionsLimited = keyTransactionsLimited;
    }


    // Both accessors work on the inherited accessObjectId directly, the same value that equals and
    // hashCode use. Changing it while the object sits in a HashSet, or serves as a HashMap key,
    // leaves it unreachable there.
    @Override
    public String getAccessObjectId() {
        return accessObjectId;
    }

    @Override
    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public String getKeyGsmImei() {
        return keyGsmImei;
    }

    public void setKeyGsmImei(String keyGsmImei) {
        this.keyGsmImei = keyGsmImei;
    }

    public String getKeySimCardNo() {
        return keySimCardNo;
    }

    public void setKeySimCardNo(String keySimCardNo) {
        this.keySimCardNo = keySimCardNo;
    }

    public String getKeyMode() {
        return keyMode;
    }

    public void setKeyMode(String keyMode) {
        this.keyMode = keyMode;
    }

    public String getKeyTrackInterval() {
        return keyTrackInterval;
    }

    public void setKeyTrackInterval(String keyTrackInterval) {
        this.keyTrackInterval = keyTrackInterval;
    }

    public String getKeyBoxNo() {
        return keyBoxNo;
    }

    public void setKeyBoxNo(String keyBoxNo) {
        this.keyBoxNo = keyBoxNo;
    }

    public String getKeySimPin() {
        return keySimPin;
    }

    public void setKeySimPin(String keySimPin) {
        this.keySimPin = keySimPin;
    }

    public String getKeySimPuk() {
        return keySimPuk;
    }

    public void setKeySimPuk(String keySimPuk) {
        this.keySimPuk = keySimPuk;
    }

    public Point getKeyLocation() {
        return keyLocation;
    }

    public void setKeyLocation(Point keyLocation) {
        this.keyLocation = keyLocation;
    }

    public String getKeyHwVersion() {
        return keyHwVersion;
    }

    public void setKeyHwVersion(String keyHwVersion) {
        this.keyHwVersion = keyHwVersion;
    }

    public String getKeySwVersion() {
        return keySwVersion;
    }

    public void setKeySwVersion(String keySwVersion) {
        this.keySwVersion = keySwVersion;
    }

    public String getKeyChargerVersion() {
        return keyChargerVersion;
    }

    public void setKeyChargerVersion(String keyChargerVersion) {
        this.keyChargerVersion = keyChargerVersion;
    }

    public String getKeyServerAddress() {
        return keyServerAddress;
    }

    public void setKeyServerAddress(String keyServerAddress) {
        this.keyServerAddress = keyServerAddress;
    }

    public String getKeyServerPort() {
        return keyServerPort;
    }

    public void setKeyServerPort(String keyServerPort) {
        this.keyServerPort = keyServerPort;
    }

    public String getKeyApn() {
        return keyApn;
    }

    public void setKeyApn(String keyApn) {
        this.keyApn = keyApn;
    }

    public String getKeyApnUsername() {
        return keyApnUsername;
    }

    public void setKeyApnUsername(String keyApnUsername) {
        this.keyApnUsername = keyApnUsername;
    }

    public String getKeyApnPassword() {
        return keyApnPassword;
    }

    public void setKeyApnPassword(String keyApnPassword) {
        this.keyApnPassword = keyApnPassword;
    }

    // Returns null until a download state is set; no default is given here.
    public Key.eKeyDownloadState getKeyTransactionDownloadStatus() {
        return keyTransactionDownloadStatus;
    }

    public void setKeyTransactionDownloadStatus(Key.eKeyDownloadState keyTransactionDownloadStatus) {
        this.keyTransactionDownloadStatus = keyTransactionDownloadStatus;
    }

    public eKeyTracker getKeyTracker() {
        return keyTracker;
    }

    public void setKeyTracker(eKeyTracker keyTracker) {
        this.keyTracker = keyTracker;
    }

    public Boolean getKeyIsOwner() {
        return keyIsOwner;
    }

    public void setKeyIsOwner(Boolean keyIsOwner) {
        this.keyIsOwner = keyIsOwner;
    }

    // These overrides read and write the fields declared in this class, which are mapped to
    // columns of glam_access_object_key.
    @Override
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    @Override
    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    @Override
    public String getLastChangedBy() {
        return lastChangedBy;
    }

    @Override
    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    @Override
    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    @Override
    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    @Override
    public void setVersion(Integer version) {
        this.version = version;
    }

    public boolean isKeyLogLogin() {
        return keyLogLogin;
    }

    public void setKeyLogLogin(boolean keyLogLogin) {
        this.keyLogLogin = keyLogLogin;
    }

    public Integer getLastCommunication() {
        return lastCommunication;
    }

    public void setLastCommunication(Integer lastCommunication) {
        this.lastCommunication = lastCommunication;
    }

    public boolean isKeyDynamicSchedulesEnabled() {
        return keyDynamicSchedulesEnabled;
    }

    public void setKeyDynamicSchedulesEnabled(boolean keyDynamicSchedulesEnabled) {
        this.keyDynamicSchedulesEnabled = keyDynamicSchedulesEnabled;
    }

    public Key.eKeyCommsInterface getKeyCommsInterface() {
        return keyCommsInterface;
    }

    public void setKeyCommsInterface(Key.eKeyCommsInterface keyCommsInterface) {
        this.keyCommsInterface = keyCommsInterface;
    }

    public boolean getKeyValidated() {
        return keyValidated;
    }

    public void setKeyValidated(boolean keyValidated) {
        this.keyValidated = keyValidated;
    }

    public String getKeyValidatedBy() {
        return keyValidatedBy;
    }

    public void setKeyValidatedBy(String keyValidatedBy) {
        this.keyValidatedBy = keyValidatedBy;
    }

    public Date getKeyValidatedOn() {
        return keyValidatedOn;
    }

    public void setKeyValidatedOn(Date keyValidatedOn) {
        this.keyValidatedOn = keyValidatedOn;
    }

    // Starts at 0 and adds the id's hash, so the result is accessObjectId.hashCode(), or 0 for a
    // null id. Equal ids give equal hashes, which keeps this consistent with equals.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (accessObjectId != null ? accessObjectId.hashCode() : 0);
        return hash;
    }

    // Compares only accessObjectId. Null or any object that is not a GlamAccessObjectKey fails
    // instanceof and is unequal, and two objects whose ids are both null are equal because neither
    // half of the next test holds.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamAccessObjectKey)) {
            return false;
        }
        GlamAccessObjectKey other = (GlamAccessObjectKey) object;
        // Traced cases: ids "A" and "A" pass and give true. Ids "A" and null give "A".equals(null)
        // false, negated to true, so the result is false. Ids null and "B" make the first half
        // true, so the result is false.
        if ((this.accessObjectId == null && other.accessObjectId != null) || (this.accessObjectId != null && !this.accessObjectId.equals(other.accessObjectId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the id is printed, so two objects that differ in any other field print alike.
        return "com.elranix.glam.dbo.GlamAccessObjectKey[ accessObjectId=" + accessObjectId + " ]";
    }

}
