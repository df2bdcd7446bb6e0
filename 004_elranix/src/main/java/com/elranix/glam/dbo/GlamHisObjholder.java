/*
 * JPA entity for one row of the glam_his_objholder table, with user columns (usr_*), audit
 * columns, objholder flags, an action string and validation columns, each held in its own field
 * with plain get/set accessors. The annotations sit on the fields, so the persistence provider
 * reads and writes the fields directly, and the getters and setters serve only callers. The
 * database generates the key hisId on insert, and equals and hashCode compare only that key. The
 * named queries each look rows up by one column, and @XmlRootElement lets JAXB marshal an instance
 * as an XML root element.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_his_objholder")
@XmlRootElement
@NamedQueries({
    // Each named query compares one mapped field with = against a parameter named after the colon,
    // which callers bind with setParameter. JPQL queries name Java fields, not columns, so
    // renaming a field means editing its query string too. Binding null makes the comparison
    // unknown in SQL, so it matches no rows rather than rows holding null.
    @NamedQuery(name = "GlamHisObjholder.findAll", query = "SELECT g FROM GlamHisObjholder g")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrId", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrId = :usrId")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrUsername", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrUsername = :usrUsername")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrPassword", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrPassword = :usrPassword")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrFirstname", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrFirstname = :usrFirstname")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrLastname", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrLastname = :usrLastname")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrContactCellNo", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrContactCellNo = :usrContactCellNo")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrContactWorkNo", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrContactWorkNo = :usrContactWorkNo")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrContactEmail", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrContactEmail = :usrContactEmail")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrEmployeeNo", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrEmployeeNo = :usrEmployeeNo")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrIsActive", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrIsActive = :usrIsActive")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrSystemRole", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrSystemRole = :usrSystemRole")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrLastLogin", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrLastLogin = :usrLastLogin")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrApiKey", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrApiKey = :usrApiKey")
    , @NamedQuery(name = "GlamHisObjholder.findByUsrTimezoneId", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrTimezoneId = :usrTimezoneId")
    , @NamedQuery(name = "GlamHisObjholder.findByIsDeleted", query = "SELECT g FROM GlamHisObjholder g WHERE g.isDeleted = :isDeleted")
    , @NamedQuery(name = "GlamHisObjholder.findByLastChangedBy", query = "SELECT g FROM GlamHisObjholder g WHERE g.lastChangedBy = :lastChangedBy")
    , @NamedQuery(name = "GlamHisObjholder.findByLastChangedOn", query = "SELECT g FROM GlamHisObjholder g WHERE g.lastChangedOn = :lastChangedOn")
    , @NamedQuery(name = "GlamHisObjholder.findByVersion", query = "SELECT g FROM GlamHisObjholder g WHERE g.version = :version")
    , @NamedQuery(name = "GlamHisObjholder.findByObjholderActive", query = "SELECT g FROM GlamHisObjholder g WHERE g.objholderActive = :objholderActive")
    , @NamedQuery(name = "GlamHisObjholder.findByObjholderIsOwner", query = "SELECT g FROM GlamHisObjholder g WHERE g.objholderIsOwner = :objholderIsOwner")
    , @NamedQuery(name = "GlamHisObjholder.findByHisId", query = "SELECT g FROM GlamHisObjholder g WHERE g.hisId = :hisId")})
public class GlamHisObjholder implements Serializable {
    // Declared explicitly so the Java serialization id stays fixed instead of being computed from
    // the class shape, which would change whenever fields are added.
    private static final long serialVersionUID = 1L;
    // Marked non-optional, so it must be set before the row is persisted. It is not the key, and
    // nothing shown here makes it unique, so several rows may carry the same usrId.
    @Basic(optional = false)
    @Column(name = "usr_id")
    private String usrId;
    @Column(name = "usr_username")
    private String usrUsername;
    @Column(name = "usr_password")
    private String usrPassword;
    @Column(name = "usr_firstname")
    private String usrFirstname;
    @Column(name = "usr_lastname")
    private String usrLastname;
    @Column(name = "usr_contact_cell_no")
    private String usrContactCellNo;
    @Column(name = "usr_contact_work_no")
    private String usrContactWorkNo;
    @Column(name = "usr_contact_email")
    private String usrContactEmail;
    @Column(name = "usr_employee_no")
    private String usrEmployeeNo;
    @Column(name = "usr_is_active")
    private Boolean usrIsActive;
    @Column(name = "usr_system_role")
    private String usrSystemRole;
    // TIMESTAMP keeps both date and time of day when the java.util.Date is written to the column.
    @Column(name = "usr_last_login")
    @Temporal(TemporalType.TIMESTAMP)
    private Date usrLastLogin;
    @Column(name = "usr_api_key")
    private String usrApiKey;
    @Column(name = "usr_timezone_id")
    private String usrTimezoneId;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    // A plain column, not a @Version field, so JPA does no optimistic locking with it and never
    // changes it on its own; callers set its value.
    @Column(name = "version")
    private Integer version;
    @Column(name = "objholder_active")
    private Boolean objholderActive;
    @Column(name = "objholder_is_owner")
    private Boolean objholderIsOwner;
    // With IDENTITY the database assigns the value during the insert, so it stays null on a new
    // instance until the persist is flushed. Until then equals and hashCode treat the instance as
    // keyless.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    @Column(name = "his_action")
    private String hisAction;
    @Column(name = "is_supervisor")
    private Boolean isSupervisor;
    @Column(name = "user_created_by")
    private String userCreatedBy;
    // Held as an Integer, unlike the Date columns above, so no temporal conversion applies and the
    // number is stored as given.
    @Column(name = "user_created_on")
    private Integer userCreatedOn;
    @Column(name = "user_validated_by_a")
    private String userValidatedByA;
    @Column(name = "user_validated_on_by_a")
    private Integer userValidatedOnByA;
    @Column(name = "user_validated_by_b")
    private String userValidatedByB;
    @Column(name = "user_validated_on_by_b")
    private Integer userValidatedOnByB;
    // The field name differs from the column name, so JPQL must use passwordChangeRequired while
    // native SQL uses usr_pwd_change_required.
    @Column(name = "usr_pwd_change_required")
    private Boolean passwordChangeRequired;
    @Column(name = "group_id")
    private Integer groupId;

    // JPA needs this no-argument constructor to create instances when it loads rows.
    public GlamHisObjholder() {
    }

    // Presets the key, which lets a caller build an instance that equals a stored row with the
    // same hisId.
    public GlamHisObjholder(Long hisId) {
        this.hisId = hisId;
    }

    // Sets both the key and the non-optional usrId; every other field stays null.
    public GlamHisObjholder(Long hisId, String usrId) {
        this.hisId = hisId;
        this.usrId = usrId;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public String getUsrUsername() {
        return usrUsername;
    }

    public void setUsrUsername(String usrUsername) {
        this.usrUsername = usrUsername;
    }

    public String getUsrPassword() {
        return usrPassword;
    }

    public void setUsrPassword(String usrPassword) {
        this.usrPassword = usrPassword;
    }

    public String getUsrFirstname() {
        return usrFirstname;
    }

    public void setUsrFirstname(String usrFirstname) {
        this.usrFirstname = usrFirstname;
    }

    public String getUsrLastname() {
        return usrLastname;
    }

    public void setUsrLastname(String usrLastname) {
        this.usrLastname = usrLastname;
    }

    public String getUsrContactCellNo() {
        return usrContactCellNo;
    }

    public void setUsrContactCellNo(String usrContactCellNo) {
        this.usrContactCellNo = usrContactCellNo;
    }

    public String getUsrContactWorkNo() {
        return usrContactWorkNo;
    }

    public void setUsrContactWorkNo(String usrContactWorkNo) {
        this.usrContactWorkNo = usrContactWorkNo;
    }

    public String getUsrContactEmail() {
        return usrContactEmail;
    }

    public void setUsrContactEmail(String usrContactEmail) {
        this.usrContactEmail = usrContactEmail;
    }

    public String getUsrEmployeeNo() {
        return usrEmployeeNo;
    }

    public void setUsrEmployeeNo(String usrEmployeeNo) {
        this.usrEmployeeNo = usrEmployeeNo;
    }

    public Boolean getUsrIsActive() {
        return usrIsActive;
    }

    public void setUsrIsActive(Boolean usrIsActive) {
        this.usrIsActive = usrIsActive;
    }

    public String getUsrSystemRole() {
        return usrSystemRole;
    }

    public void setUsrSystemRole(String usrSystemRole) {
        this.usrSystemRole = usrSystemRole;
    }

    public Date getUsrLastLogin() {
        return usrLastLogin;
    }

    public void setUsrLastLogin(Date usrLastLogin) {
        this.usrLastLogin = usrLastLogin;
    }

    public String getUsrApiKey() {
        return usrApiKey;
    }

    public void setUsrApiKey(String usrApiKey) {
        this.usrApiKey = usrApiKey;
    }

    public String getUsrTimezoneId() {
        return usrTimezoneId;
    }

    public void setUsrTimezoneId(String usrTimezoneId) {
        this.usrTimezoneId = usrTimezoneId;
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

    public Boolean getObjholderActive() {
        return objholderActive;
    }

    public void setObjholderActive(Boolean objholderActive) {
        this.objholderActive = objholderActive;
    }

    public Boolean getObjholderIsOwner() {
        return objholderIsOwner;
    }

    public void setObjholderIsOwner(Boolean objholderIsOwner) {
        this.objholderIsOwner = objholderIsOwner;
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    // Reads the same field as getIsSupervisor further down, but returns a primitive, so callers of
    // this one never see null.
    public boolean isIsSupervisor() {
        // a null column value counts as not a supervisor
        return isSupervisor != null && isSupervisor;
    }

    // Overloads the Boolean setter further down. A boolean argument picks this one and is boxed
    // into the field, while a null argument can only match the Boolean version.
    public void setIsSupervisor(boolean isSupervisor) {
        this.isSupervisor = isSupervisor;
    }

    public Boolean getPasswordChangeRequired() {
        return passwordChangeRequired;
    }

    public void setPasswordChangeRequired(Boolean passwordChangeRequired) {
        this.passwordChangeRequired = passwordChangeRequired;
    }   
    
    // The hash depends on hisId alone, matching equals. For example, hisId 42L hashes to 42, and
    // every instance not yet persisted hashes to 0. Because the key changes from null to a value
    // on insert, an instance put in a hash set before persisting will sit in the wrong bucket
    // afterwards.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisObjholder)) {
            // instanceof is false for null, so equals(null) returns false here without any further
            // check.
            return false;
        }
        GlamHisObjholder other = (GlamHisObjholder) object;
        // Traced case by case: both keys null gives true, this null and the other set gives false,
        // and this set defers to Long.equals, which is false when the other is null. Unsaved
        // instances are therefore all equal to one another.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the key is printed, so two instances with different user data but the same hisId
        // look identical in logs.
        return "com.elranix.glam.dbo.GlamHisObjholder[ hisId=" + hisId + " ]";
    }

    // Returns the raw field, so this can be null where isIsSupervisor would report false.
    public Boolean getIsSupervisor() {
        return isSupervisor;
    }

    // Accepts null, which stores a null column value. isIsSupervisor then reads it as false, while
    // getIsSupervisor returns null.
    public void setIsSupervisor(Boolean isSupervisor) {
        this.isSupervisor = isSupervisor;
    }

    public String getUserCreatedBy() {
        return userCreatedBy;
    }

    public void setUserCreatedBy(String userCreatedBy) {
        this.userCreatedBy = userCreatedBy;
    }

    // Returns the Integer exactly as stored, with no conversion to a date.
    public Integer getUserCreatedOn() {
        return userCreatedOn;
    }

    public void setUserCreatedOn(Integer userCreatedOn) {
        this.userCreatedOn = userCreatedOn;
    }

    public String getUserValidatedByA() {
        return userValidatedByA;
    }

    public void setUserValidatedByA(String userValidatedByA) {
        this.userValidatedByA = userValidatedByA;
    }

    public String getUserValidatedByB() {
        return userValidatedByB;
    }

    public void setUserValidatedByB(String userValidatedByB) {
        this.userValidatedByB = userValidatedByB;
    }

    // Shares the Integer type of userCreatedOn, so the same handling applies to the A validation
    // value.
    public Integer getUserValidatedOnByA() {
        return userValidatedOnByA;
    }

    public void setUserValidatedOnByA(Integer userValidatedOnByA) {
        this.userValidatedOnByA = userValidatedOnByA;
    }

    public Integer getUserValidatedOnByB() {
        return userValidatedOnByB;
    }

    public void setUserValidatedOnByB(Integer userValidatedOnByB) {
        this.userValidatedOnByB = userValidatedOnByB;
    }

    // groupId has no named query of its own, so lookups by it need a query written elsewhere.
    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }
    
}
