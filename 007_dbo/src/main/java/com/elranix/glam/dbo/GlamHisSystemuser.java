/*
 * JPA entity mapped to table glam_his_systemuser. Each instance holds a set of usr_* user columns,
 * audit fields and a his_action text, keyed by its own his_id, which the database generates. Since
 * the key is his_id and not usr_id, several rows may share one usr_id, so findByUsrId and most
 * other named queries can return many rows. Equality, hashing and toString all use his_id alone,
 * whatever the other fields hold.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.base.SystemUser;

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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * System users History
 */
@Entity
@Table(name = "glam_his_systemuser")
@XmlRootElement
@NamedQueries({
    // Each query is run by name through EntityManager.createNamedQuery and binds one parameter,
    // named after the field, compared by equality; only findAll takes none. The bound value must
    // match the field's Java type, for example a Boolean for usrIsActive and a Date for
    // usrLastLogin.
    @NamedQuery(name = "GlamHisSystemuser.findAll", query = "SELECT g FROM GlamHisSystemuser g")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrId", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrId = :usrId")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrUsername", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrUsername = :usrUsername")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrPassword", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrPassword = :usrPassword")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrFirstname", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrFirstname = :usrFirstname")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrLastname", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrLastname = :usrLastname")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrContactCellNo", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrContactCellNo = :usrContactCellNo")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrContactWorkNo", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrContactWorkNo = :usrContactWorkNo")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrContactEmail", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrContactEmail = :usrContactEmail")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrEmployeeNo", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrEmployeeNo = :usrEmployeeNo")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrIsActive", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrIsActive = :usrIsActive")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrSystemRole", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrSystemRole = :usrSystemRole")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrLastLogin", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrLastLogin = :usrLastLogin")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrApiKey", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrApiKey = :usrApiKey")
    , @NamedQuery(name = "GlamHisSystemuser.findByUsrTimezoneId", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrTimezoneId = :usrTimezoneId")
    , @NamedQuery(name = "GlamHisSystemuser.findByIsDeleted", query = "SELECT g FROM GlamHisSystemuser g WHERE g.isDeleted = :isDeleted")
    , @NamedQuery(name = "GlamHisSystemuser.findByLastChangedBy", query = "SELECT g FROM GlamHisSystemuser g WHERE g.lastChangedBy = :lastChangedBy")
    , @NamedQuery(name = "GlamHisSystemuser.findByLastChangedOn", query = "SELECT g FROM GlamHisSystemuser g WHERE g.lastChangedOn = :lastChangedOn")
    , @NamedQuery(name = "GlamHisSystemuser.findByVersion", query = "SELECT g FROM GlamHisSystemuser g WHERE g.version = :version")
    , @NamedQuery(name = "GlamHisSystemuser.findByHisId", query = "SELECT g FROM GlamHisSystemuser g WHERE g.hisId = :hisId")})
public class GlamHisSystemuser implements Serializable {

    // Previously serialized instances stay readable only while this value is unchanged.
    private static final long serialVersionUID = 1L;
    // Non-optional but not the key, so the provider may refuse to persist a row whose usrId is
    // null.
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
    // TIMESTAMP keeps both the date and the time of day in the column.
    @Column(name = "usr_last_login")
    @Temporal(TemporalType.TIMESTAMP)
    private Date usrLastLogin;
    @Column(name = "usr_api_key")
    private String usrApiKey;
    @Column(name = "usr_timezone_id")
    private String usrTimezoneId;
    // A nullable Boolean, so a row can hold true, false or null, and callers must check for null
    // before unboxing it.
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    // A plain column: without @Version the provider neither checks nor increments it, so it is
    // written exactly as set.
    @Column(name = "version")
    private Integer version;
    // Sole key. IDENTITY means the database assigns the value on insert, so it stays null on a new
    // instance until persist flushes that insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    // Free text; nothing in this class limits its values.
    @Column(name = "his_action")
    private String hisAction;
    // Stored as the constant's name, so renaming a SystemUser.eAccountType constant leaves older
    // rows holding a name that no longer maps to any constant.
    @Column(name = "usr_account_type")
    @Enumerated(EnumType.STRING)
    private SystemUser.eAccountType accountType;
    // Field and column names differ here, so JPQL must say passwordLastChange while native SQL
    // must say user_last_pwd_change.
    @Column(name = "user_last_pwd_change")
    private Integer passwordLastChange;
    @Column(name = "usr_pwd_change_required")
    private Boolean passwordChangeRequired;

    // No-argument constructor the provider uses when it loads rows; every field starts null.
    public GlamHisSystemuser() {
    }

    // Sets only the key; usrId stays null, so this instance alone does not meet the non-optional
    // usr_id mapping.
    public GlamHisSystemuser(Long hisId) {
        this.hisId = hisId;
    }

    // Sets the key and the required usr_id column; every other field stays null.
    public GlamHisSystemuser(Long hisId, String usrId) {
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

    public Long getHisId() {
        return hisId;
    }

    // Changing hisId changes the results of hashCode and equals, so an instance must not be
    // re-keyed while it sits in a HashSet or serves as a HashMap key.
    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public SystemUser.eAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(SystemUser.eAccountType accountType) {
        this.accountType = accountType;
    }

    public Integer getPasswordLastChange() {
        return passwordLastChange;
    }

    public void setPasswordLastChange(Integer passwordLastChange) {
        this.passwordLastChange = passwordLastChange;
    }

    public Boolean getPasswordChangeRequired() {
        return passwordChangeRequired;
    }

    public void setPasswordChangeRequired(Boolean passwordChangeRequired) {
        this.passwordChangeRequired = passwordChangeRequired;
    }

    @Override
    public int hashCode() {
        // The hash comes from hisId alone, to match equals: for hisId 5, Long.hashCode gives 5,
        // and a null hisId gives 0.
        int hash = 0;
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisSystemuser)) {
            // instanceof is false for null, so equals(null) returns false here, while subclass
            // instances pass the check.
            return false;
        }
        GlamHisSystemuser other = (GlamHisSystemuser) object;
        // Returns false when only this side has a hisId, or when this hisId differs from the
        // other's by Long.equals; for example 5 against 5 passes and 5 against 6 fails. No other
        // field is compared.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the key, so the other columns never appear in text built from toString.
        return "com.elranix.glam.dbo.GlamHisSystemuser[ hisId=" + hisId + " ]";
    }
    
}
