/*
 * Maps one row of the glam_his_access_object_key table to a JPA entity, so a provider such as
 * Hibernate can load and store it and JAXB can marshal it to XML. Each row is identified by its
 * own database-generated hisId, not by accessObjectId. It carries the key's device, SIM, server,
 * validation and access-object validation fields, plus hisAction, userId and change metadata.
 * Apart from hashCode, equals and toString, every method is a plain getter or setter, so the class
 * enforces no rules between fields. All identity logic rests on hisId, which the database assigns
 * on insert.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.Key;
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
@Table(name = "glam_his_access_object_key")
@XmlRootElement
@NamedQueries({
    // The JPQL here queries the entity, not the table, and returns every row with no filter on
    // isDeleted or accessObjectId, so callers that want a narrower set must filter it themselves.
    @NamedQuery(name = "GlamHisAccessObjectKey.findAll", query = "SELECT g FROM GlamHisAccessObjectKey g")})
public class GlamHisAccessObjectKey implements Serializable {
    // Fixed at 1, so Java serialization accepts instances written before a field change; an
    // incompatible change needs a new value set by hand.
    private static final long serialVersionUID = 1L;
    // With IDENTITY the database assigns hisId when the row is inserted, so it stays null on a new
    // instance until the persist is flushed; hashCode, equals and toString read only this field.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    // The link to the access object is this string alone, not a JPA relationship, so loading a row
    // never loads the access object itself.
    @Basic(optional = false)
    @Column(name = "access_object_id")
    private String accessObjectId;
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
    // @Lob together with the Hibernate Spatial GeometryUserType converts the JTS Point to and from
    // the database geometry column.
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
    // EnumType.STRING stores the constant's name, so reordering constants in Key.eKeyDownloadState
    // is harmless, but renaming one leaves stored names that no longer match any constant.
    @Enumerated(EnumType.STRING)
    @Column(name = "key_transaction_download_status")
    private Key.eKeyDownloadState keyTransactionDownloadStatus;
    // Unlike the other enum-typed columns this has no @Enumerated, so if eKeyTracker is an enum,
    // JPA's default ordinal mapping stores its position, and inserting or reordering constants
    // would shift the meaning of rows already written.
    @Column(name = "key_tracker")
    private GlamAccessObjectKey.eKeyTracker keyTracker;
    @Column(name = "key_is_owner")
    private Boolean keyIsOwner;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    // A plain column without @Version, so JPA does no optimistic locking with it; it holds only
    // what callers copy in.
    @Column(name = "version")
    private Integer version;
    @Column(name = "his_action")
    private String hisAction;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "access_obj_serial_no")
    private Integer accessObjSerialNo;
    @Column(name = "key_comms_interface")
    @Enumerated(EnumType.STRING)
    private Key.eKeyCommsInterface keyCommsInterface;
    // Primitive, so a new instance starts as false and a NULL in this column has no value to load
    // into; nothing here keeps keyValidatedBy and keyValidatedOn in step with it.
    @Column(name = "key_validated")
    private boolean keyValidated;
    @Column(name = "key_validated_by")
    private String keyValidatedBy;
    @Column(name = "key_validated_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date keyValidatedOn;
    // The field name differs from its column key_allow_dynamic_transactions, so JPQL must use
    // keyDynamicSchedulesEnabled. It has package visibility, unlike the other fields, and is
    // primitive, so it defaults to false.
    @Column(name = "key_allow_dynamic_transactions")
    boolean keyDynamicSchedulesEnabled;
    // Primitive, so false when never set; its accessors sit after toString but follow the same
    // plain pattern.
    @Column(name = "key_log_login")
    private boolean keyLogLogin;
    // The two-person validation of the access object, as on GlamAccessObject.
    @Column(name = "ao_validated_by_a")
    private String aoValidatedByA;
    @Column(name = "ao_validated_by_b")
    private String aoValidatedByB;
    // The two validation moments are Integer columns, unlike the Date-typed keyValidatedOn, so
    // @Temporal conversion does not apply; aoValidated is a separate Boolean, not derived from the
    // four columns above.
    @Column(name = "ao_validated_on_by_a")
    private Integer aoValidatedOnbyA;
    @Column(name = "ao_validated_on_by_b")
    private Integer aoValidatedOnbyB;
    @Column(name = "ao_validated")
    private Boolean aoValidated;
    

    // JPA and JAXB both need this no-argument constructor to create an instance before they fill
    // its fields.
    public GlamHisAccessObjectKey() {
    }

    // Sets only the identifier and leaves the non-optional accessObjectId null. Because equals
    // looks at nothing else, such an instance compares equal to any loaded row with the same
    // hisId.
    public GlamHisAccessObjectKey(Long hisId) {
        this.hisId = hisId;
    }

    public GlamHisAccessObjectKey(Long hisId, String accessObjectId) {
        this.hisId = hisId;
        this.accessObjectId = accessObjectId;
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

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

    public GlamAccessObjectKey.eKeyTracker getKeyTracker() {
        return keyTracker;
    }

    public void setKeyTracker(GlamAccessObjectKey.eKeyTracker keyTracker) {
        this.keyTracker = keyTracker;
    }

    public Boolean getKeyIsOwner() {
        return keyIsOwner;
    }

    public void setKeyIsOwner(Boolean keyIsOwner) {
        this.keyIsOwner = keyIsOwner;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getAccessObjSerialNo() {
        return accessObjSerialNo;
    }

    public void setAccessObjSerialNo(Integer accessObjSerialNo) {
        this.accessObjSerialNo = accessObjSerialNo;
    }

    public Key.eKeyCommsInterface getKeyCommsInterface() {
        return keyCommsInterface;
    }

    public void setKeyCommsInterface(Key.eKeyCommsInterface keyCommsInterface) {
        this.keyCommsInterface = keyCommsInterface;
    }

    // Named get rather than is although it returns a primitive boolean; JavaBeans accepts both
    // forms for a boolean property.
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

    public boolean isKeyDynamicSchedulesEnabled() {
        return keyDynamicSchedulesEnabled;
    }

    public void setKeyDynamicSchedulesEnabled(boolean keyDynamicSchedulesEnabled) {
        this.keyDynamicSchedulesEnabled = keyDynamicSchedulesEnabled;
    }    
    
    // Hashes only hisId. For hisId 42L it returns Long.hashCode, which is 42, and every instance
    // whose hisId is still null returns 0. So hisId must not change while the instance sits in a
    // hash-based collection.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisAccessObjectKey)) {
            return false;
        }
        // Reached only for a non-null GlamHisAccessObjectKey, since instanceof is false for null.
        GlamHisAccessObjectKey other = (GlamHisAccessObjectKey) object;
        // Trace: 5 against 5 is equal; 5 against null fails 5.equals(null); null against 7 fails
        // the first clause; null against null passes both clauses, so two unsaved instances
        // compare equal.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only hisId, so two rows with different content but the same hisId print alike.
        return "com.elranix.glam.dbo.GlamHisAccessObjectKey[ hisId=" + hisId + " ]";
    }
    
    public boolean isKeyLogLogin() {
        return keyLogLogin;
    }

    public void setKeyLogLogin(boolean keyLogLogin) {
        this.keyLogLogin = keyLogLogin;
    }

    public String getAoValidatedByA() {
        return aoValidatedByA;
    }

    public void setAoValidatedByA(String aoValidatedByA) {
        this.aoValidatedByA = aoValidatedByA;
    }

    public String getAoValidatedByB() {
        return aoValidatedByB;
    }

    public void setAoValidatedByB(String aoValidatedByB) {
        this.aoValidatedByB = aoValidatedByB;
    }

    public Integer getAoValidatedOnbyA() {
        return aoValidatedOnbyA;
    }

    public void setAoValidatedOnbyA(Integer aoValidatedOnbyA) {
        this.aoValidatedOnbyA = aoValidatedOnbyA;
    }

    public Integer getAoValidatedOnbyB() {
        return aoValidatedOnbyB;
    }

    public void setAoValidatedOnbyB(Integer aoValidatedOnbyB) {
        this.aoValidatedOnbyB = aoValidatedOnbyB;
    }

    public Boolean getAoValidated() {
        return aoValidated;
    }

    public void setAoValidated(Boolean aoValidated) {
        this.aoValidated = aoValidated;
    }
}
