/*
 * Maps one key record from table glam_access_object_key, joined to its parent access-object row
 * through the shared access_object_id column. The record holds the device's GSM and SIM
 * identifiers, server and APN settings, hardware, software and charger versions, a spatial
 * location, a download state and limits on operation mode and transactions. The constructors set
 * the defaults, and the accessors read or write the mapped fields directly with no checks. equals
 * and hashCode use only the inherited accessObjectId. toMinimalApi reduces the entity to a
 * three-field KeyMinimal.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.minimal.KeyMinimal;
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
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;

/**
 *
 * @Description: Class GlamAccessObjectKey. This class represents a key,
 * a key reference and activation data for it.
 *
 */
@Entity
@Table(name = "glam_access_object_key")
@PrimaryKeyJoinColumn(name = "access_object_id", referencedColumnName = "access_object_id")
@XmlRootElement
@NamedQueries({
    // Each lookup matches one column by plain equality, and its named parameter has the same name
    // as the field. There is no lookup here for keyLocation, the operation-mode,
    // transaction-limit, dynamic-schedule and log-login fields, or lastCommunication.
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

    // Stored by constant name through EnumType.STRING at keyTracker, so the column holds the text
    // Y or N. Renaming a constant would stop rows already saved with the old name from loading.
    public enum eKeyTracker {

        Y, N
    }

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

    // Hibernate Spatial's GeometryUserType converts the JTS Point to and from the database's
    // geometry column. A null Point leaves the column empty.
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
    // Stored by constant name, so the values in Key.eKeyDownloadState must match the strings
    // already in the column. The constructor does not set this, so new keys start with null.
    @Column(name = "key_transaction_download_status")
    @Enumerated(EnumType.STRING)
    private Key.eKeyDownloadState keyTransactionDownloadStatus;
    @Enumerated(EnumType.STRING)
    @Column(name = "key_tracker")
    private eKeyTracker keyTracker;
    // keyIsOwner uses the Boolean wrapper and stays null until set. isDeleted, also a wrapper, is
    // set to false by the constructor.
    @Column(name = "key_is_owner")
    private Boolean keyIsOwner;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // TIMESTAMP keeps both the date and the time of day, not only the date.
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    // Mapped here as an ordinary column, with no @Version annotation on this field.
    @Column(name = "version")
    private Integer version;

    // Package-private, so code in the same package can read it without the getter. The constructor
    // defaults it to AUTOMATIC and stores it by constant name.
    @Column(name = "key_operation_mode")
    @Enumerated(EnumType.STRING)
    Key.eKeyOperationMode keyOperationMode;

    // These primitive fields can never hold null in Java. The constructor sets the flag to false
    // and the limit to 0.
    @Column(name = "key_transactions_limited")
    boolean keyTransactionsLimited;

    @Column(name = "key_transaction_limit")
    int keyTransactionsLimit;

    // The field name is not the same as the column name key_allow_dynamic_transactions. JPQL must
    // use keyDynamicSchedulesEnabled, and native SQL must use the column name.
    @Column(name = "key_allow_dynamic_transactions")
    boolean keyDynamicSchedulesEnabled;

    // This default comes from the field initializer, not from the constructor. It applies before
    // any constructor body runs.
    @Column(name = "key_log_login")
    boolean keyLogLogin = false;

    // A nullable Integer stored in column key_last_communication, which has a different name from
    // the field. No lookup query covers it.
    @Column(name = "key_last_communication")
    private Integer lastCommunication;

    // Sets the soft-delete flag, the operation mode and the transaction-limit defaults before any
    // caller sees the object. It also sets the inherited aoType to SMARTKEY, so a new key carries
    // its type even before it is saved. All other fields start null.
    public GlamAccessObjectKey() {
        this.isDeleted = false;
        this.keyOperationMode = Key.eKeyOperationMode.AUTOMATIC;
        this.keyTransactionsLimited = false;
        this.keyTransactionsLimit = 0;
        this.keyDynamicSchedulesEnabled = false;
        aoType = IShareLockEnums.eKeyType.SMARTKEY;//initialise objects with type
    }

    // Calls this() first so that every default above is applied before the id is stored.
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

    public boolean isKeyTransactionsLimited() {
        return keyTransactionsLimited;
    }

    public void setKeyTransactionsLimited(boolean keyTransactionsLimited) {
        this.keyTransactionsLimited = keyTransactionsLimited;
    }

    // Reads and writes the accessObjectId field inherited from GlamAccessObject, which is also the
    // join column to the parent row.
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

    // These overrides read and write the isDeleted, lastChangedBy, lastChangedOn and version
    // fields declared in this class and mapped on glam_access_object_key.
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

    // Only the id is used, so two keys with the same id, such as K1, hash alike whatever their
    // other fields hold. Every key with a null id hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (accessObjectId != null ? accessObjectId.hashCode() : 0);
        return hash;
    }

    // A null argument or an object of another class fails the instanceof test and returns false.
    // If both ids are null, neither branch below fires and the method returns true.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamAccessObjectKey)) {
            return false;
        }
        GlamAccessObjectKey other = (GlamAccessObjectKey) object;
        if ((this.accessObjectId == null && other.accessObjectId != null) || (this.accessObjectId != null && !this.accessObjectId.equals(other.accessObjectId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the id and leaves out every other field.
        return "com.elranix.glam.dbo.GlamAccessObjectKey[ accessObjectId=" + accessObjectId + " ]";
    }

    // Copies the box number, the id and the inherited serial number into a new KeyMinimal and
    // leaves its other properties at their defaults. @Transient keeps JPA from treating this
    // getter-like method as a mapped property.
    @Override
    @Transient
    public KeyMinimal toMinimalApi() {

        KeyMinimal dto = new KeyMinimal();

        dto.setKeyBoxNo(this.getKeyBoxNo());
        dto.setKeyId(this.getAccessObjectId());
        dto.setSerialNo(this.getAccessObjSerialNo());

        return dto;

    }
}
