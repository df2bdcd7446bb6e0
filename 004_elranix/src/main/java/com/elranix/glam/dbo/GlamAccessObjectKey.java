/*
 * Stores one key-type access object as a row of glam_access_object_key. That row is joined to its
 * parent GlamAccessObject row through the shared access_object_id value. Most fields are plain
 * columns: device, SIM and network settings as strings, a JTS Point location, enum states stored
 * by name, transaction-limit settings and audit fields. Certificates come through a lazy,
 * read-only one-to-many list, which hasCertificates checks. The constructors set defaults that
 * setters or a database load later replace. Equality, hashing and toString depend only on
 * accessObjectId.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.Key;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Type;

/**
 * The primary key column access_object_id is also the join column: a key row and its parent row
 * share the same id value. XmlRootElement lets JAXB marshal an instance as a root element.
 */
@Entity
@Table(name = "glam_access_object_key")
@PrimaryKeyJoinColumn(name = "access_object_id", referencedColumnName = "access_object_id")
@XmlRootElement
@NamedQueries({
    // Each query other than findAll filters on exactly one property by equality and returns every
    // match, deleted rows included unless the caller also checks isDeleted. keyLocation,
    // keyOperationMode, the transaction-limit fields, keyDynamicSchedulesEnabled, keyLogLogin and
    // lastCommunication have no lookup here. The property names in these strings must match the
    // field names below, so renaming a field also means editing its query.
    @NamedQuery(name = "GlamAccessObjectKey.findAll", query = "SELECT g FROM GlamAccessObjectKey g")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyGsmImei", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyGsmImei = :keyGsmImei")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeySimCardNo", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keySimCardNo = :keySimCardNo")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyMode", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyMode = :keyMode")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyTrackInterval", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyTrackInterval = :keyTrackInterval")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyBoxNo", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyBoxNo = :keyBoxNo")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeySimPin", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keySimPin = :keySimPin")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeySimPuk", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keySimPuk = :keySimPuk")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyHwVersion", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyHwVersion = :keyHwVersion")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeySwVersion", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keySwVersion = :keySwVersion")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyChargerVersion", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyChargerVersion = :keyChargerVersion")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyServerAddress", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyServerAddress = :keyServerAddress")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyServerPort", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyServerPort = :keyServerPort")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyApn", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyApn = :keyApn")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyApnUsername", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyApnUsername = :keyApnUsername")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyApnPassword", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyApnPassword = :keyApnPassword")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyTransactionDownloadStatus", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyTransactionDownloadStatus = :keyTransactionDownloadStatus")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyTracker", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyTracker = :keyTracker")
    , @NamedQuery(name = "GlamAccessObjectKey.findByKeyIsOwner", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.keyIsOwner = :keyIsOwner")
    , @NamedQuery(name = "GlamAccessObjectKey.findByIsDeleted", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.isDeleted = :isDeleted")
    , @NamedQuery(name = "GlamAccessObjectKey.findByLastChangedBy", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.lastChangedBy = :lastChangedBy")
    , @NamedQuery(name = "GlamAccessObjectKey.findByLastChangedOn", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.lastChangedOn = :lastChangedOn")
    , @NamedQuery(name = "GlamAccessObjectKey.findByVersion", query = "SELECT g FROM GlamAccessObjectKey g WHERE g.version = :version")
})
public class GlamAccessObjectKey extends GlamAccessObject implements Serializable {

    private static final long serialVersionUID = 1L;
    // The device, SIM, version and network settings up to keyApnPassword are kept as free-form
    // strings, including the server port. Nothing in this class parses, trims or validates them;
    // they are stored and returned exactly as set.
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
    // The Hibernate spatial user type converts the JTS Point to and from the database geometry
    // value. A null location is stored as a null column.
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
    // Stored by constant name, so renaming a Key.eKeyDownloadState constant leaves existing rows
    // unreadable, while reordering the constants has no effect on stored data.
    @Column(name = "key_transaction_download_status")
    @Enumerated(EnumType.STRING)
    private Key.eKeyDownloadState keyTransactionDownloadStatus;
    // Stored as the text Y or N, taken from the constant names of eKeyTracker below.
    @Enumerated(EnumType.STRING)
    @Column(name = "key_tracker")
    private eKeyTracker keyTracker;
    // Boolean wrappers can hold null. A row with NULL here matches neither true nor false in
    // findByKeyIsOwner, because SQL equality with NULL is never true.
    @Column(name = "key_is_owner")
    private Boolean keyIsOwner;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // TIMESTAMP keeps both the date and the time of day.
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "version")
    private Integer version;
    // Like the other fields without a modifier below, this is package-private, so other classes in
    // com.elranix.glam.dbo can read it directly without the getter. It is stored by constant name.
    @Column(name = "key_operation_mode")
    @Enumerated(EnumType.STRING)
    Key.eKeyOperationMode keyOperationMode; // determines how we use key transactions

    @Column(name = "key_transactions_limited")
    boolean keyTransactionsLimited; // decides if we limit key transactions (true => limit transaction count, false => unlimited transaction count) => what that transaction count is designated in keyTransactionsLimit
    // A primitive int, so it is never null in memory. setKeyTransactionsLimit stores any value as
    // given.
    @Column(name = "key_transaction_limit")
    int keyTransactionsLimit;

    @Column(name = "key_allow_dynamic_transactions")
    boolean keyDynamicSchedulesEnabled; // specifies whether dynamic key transactions are allowed when running them through a key

////////////////////// OTHER TYPES //////////////////////
    public static enum eKeyTracker {
        /**
         * Only the names matter for storage. Adding a constant is safe; renaming Y or N leaves
         * existing key_tracker rows unreadable.
         */
        Y, N;
    }

    // Set to false at its declaration rather than in the constructor, so both constructors start
    // with logging off.
    @Column(name = "key_log_login")
    boolean keyLogLogin = false;

    // The getter and setter omit the key prefix used by the column name.
    @Column(name = "key_last_communication")
    private Integer lastCommunication;

////////////////////// JOINED TABLES //////////////////////
    @JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
    @OneToMany(fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected List<GlamAccessObjectCertificate> glamAccessObjectCertificates;

////////////////////// IMPLEMENTATION //////////////////////
    public GlamAccessObjectKey() {
        // A new key starts out not deleted. Field-level mapping means a database load later
        // overwrites these defaults with the row's values.
        this.isDeleted = false;
        this.keyOperationMode = Key.eKeyOperationMode.AUTOMATIC; // transactions are used automatically
        this.keyTransactionsLimited = false; // transaction count is not limited
        this.keyTransactionsLimit = 0; // shows only relevant when keyTransactionsLimited is true
        this.keyDynamicSchedulesEnabled = false; // dynamic transactions are disabled by default
    }

    public GlamAccessObjectKey(String accessObjectId) {
        // Calling this() first applies every default before the id is set.
        this();
        // accessObjectId is not declared in this class; it is the inherited field, which equals
        // and hashCode also read.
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

    public boolean isKeyTransactionsLimited() {
        return keyTransactionsLimited;
    }

    public void setKeyTransactionsLimited(boolean keyTransactionsLimited) {
        this.keyTransactionsLimited = keyTransactionsLimited;
    }

    // Reads the inherited id field, so the key and the parent share one identity.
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

    // This override and the audit overrides below route the inherited accessors to the columns
    // declared in this entity.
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

    public boolean isKeyDynamicSchedulesEnabled() {
        return keyDynamicSchedulesEnabled;
    }

    public void setKeyDynamicSchedulesEnabled(boolean keyDynamicSchedulesEnabled) {
        this.keyDynamicSchedulesEnabled = keyDynamicSchedulesEnabled;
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

    // Returns the held list reference itself, with no copy. When the entity is loaded lazily,
    // touching the list is what triggers the certificate query.
    public List<GlamAccessObjectCertificate> getGlamAccessObjectCertificates() {
        return this.glamAccessObjectCertificates;
    }

    public void setGlamAccessObjectCertificates(List<GlamAccessObjectCertificate> glamAccessObjectCertificates) {
        this.glamAccessObjectCertificates = glamAccessObjectCertificates;
    }

    @Transient
    public boolean hasCertificates() {
        // Goes through the getter, so calling this on a loaded entity forces the lazy certificate
        // load.
        List<GlamAccessObjectCertificate> certs = this.getGlamAccessObjectCertificates();
        // A null list and an empty list both give false. A new key built with either constructor
        // has no list yet, so it reports false.
        return (certs != null && !certs.isEmpty());
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Uses only the id: a null id hashes to 0, so every unsaved key without an id falls into
        // the same bucket.
        hash += (accessObjectId != null ? accessObjectId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamAccessObjectKey)) {
            // A null argument or any object that is not a GlamAccessObjectKey (subclasses
            // included) fails the instanceof test and yields false.
            return false;
        }
        GlamAccessObjectKey other = (GlamAccessObjectKey) object;
        // Trace: ids "A" and "A" give true; null and "A" give false; "A" and null give false,
        // because "A".equals(null) is false; null and null reach the true below.
        if ((this.accessObjectId == null && other.accessObjectId != null) || (this.accessObjectId != null && !this.accessObjectId.equals(other.accessObjectId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the id, so two keys with different settings but the same id print
        // identically.
        return "com.elranix.glam.dbo.GlamAccessObjectKey[ accessObjectId=" + accessObjectId + " ]";
    }

}
