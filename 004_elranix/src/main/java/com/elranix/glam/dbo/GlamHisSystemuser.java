/*
 * Maps one row of the glam_his_systemuser table to a JPA entity. Each row holds a snapshot of a
 * system user's account, contact and approval fields, together with a database-generated history
 * key (hisId) and an action label (hisAction). The row key is hisId, not usrId, so the mapping
 * puts no uniqueness on usrId and several rows may carry the same one. Each named query selects
 * rows where one field equals a bound parameter, and equals, hashCode and toString depend on hisId
 * alone. The persistence provider reads and writes the annotated fields directly, while JAXB works
 * through the public getter and setter pairs.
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
@Table(name = "glam_his_systemuser")
@XmlRootElement
@NamedQueries({
    // Each query compares one attribute to a named parameter with =. A null parameter therefore
    // matches no rows under SQL null rules, and timestamps such as usrLastLogin or lastChangedOn
    // match only the exact stored instant. The JPQL uses field names, for example usrIsActive, not
    // column names. No query here filters on hisAction, the created or validated fields,
    // userLastPwdChange or passwordChangeRequired.
    @NamedQuery(name = "GlamHisSystemuser.findAll", query = "SELECT g FROM GlamHisSystemuser g"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrId", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrId = :usrId"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrUsername", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrUsername = :usrUsername"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrPassword", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrPassword = :usrPassword"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrFirstname", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrFirstname = :usrFirstname"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrLastname", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrLastname = :usrLastname"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrContactCellNo", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrContactCellNo = :usrContactCellNo"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrContactWorkNo", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrContactWorkNo = :usrContactWorkNo"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrContactEmail", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrContactEmail = :usrContactEmail"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrEmployeeNo", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrEmployeeNo = :usrEmployeeNo"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrIsActive", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrIsActive = :usrIsActive"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrSystemRole", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrSystemRole = :usrSystemRole"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrLastLogin", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrLastLogin = :usrLastLogin"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrApiKey", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrApiKey = :usrApiKey"),
    @NamedQuery(name = "GlamHisSystemuser.findByUsrTimezoneId", query = "SELECT g FROM GlamHisSystemuser g WHERE g.usrTimezoneId = :usrTimezoneId"),
    @NamedQuery(name = "GlamHisSystemuser.findByIsDeleted", query = "SELECT g FROM GlamHisSystemuser g WHERE g.isDeleted = :isDeleted"),
    @NamedQuery(name = "GlamHisSystemuser.findByLastChangedBy", query = "SELECT g FROM GlamHisSystemuser g WHERE g.lastChangedBy = :lastChangedBy"),
    @NamedQuery(name = "GlamHisSystemuser.findByLastChangedOn", query = "SELECT g FROM GlamHisSystemuser g WHERE g.lastChangedOn = :lastChangedOn"),
    @NamedQuery(name = "GlamHisSystemuser.findByVersion", query = "SELECT g FROM GlamHisSystemuser g WHERE g.version = :version"),
    @NamedQuery(name = "GlamHisSystemuser.findByHisId", query = "SELECT g FROM GlamHisSystemuser g WHERE g.hisId = :hisId")})
public class GlamHisSystemuser implements Serializable {
    // A fixed serialVersionUID stops Java serialization from computing one from the class shape,
    // so adding a field does not by itself make earlier serialized instances unreadable.
    private static final long serialVersionUID = 1L;

    // optional = false marks usrId as required by the mapping, yet it is not the key, so it
    // identifies the user rather than the history row.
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
    
    // Boolean rather than boolean, so the column can hold null as a third state besides true and
    // false; findByUsrIsActive with false does not return rows where the column is null.
    @Column(name = "usr_is_active")
    private Boolean usrIsActive;
    
    @Column(name = "usr_system_role")
    private String usrSystemRole;
   
    // TemporalType.TIMESTAMP keeps both the date and the time of day of the java.util.Date.
    @Column(name = "usr_last_login")
    @Temporal(TemporalType.TIMESTAMP)
    private Date usrLastLogin;
  
    @Column(name = "usr_api_key")
    private String usrApiKey;
    
    @Column(name = "usr_timezone_id")
    private String usrTimezoneId;
    
    // Same three-state Boolean as usrIsActive; a query for false skips rows whose column is null.
    @Column(name = "is_deleted")
    private Boolean isDeleted;
   
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    
    // No @Version annotation is present, so JPA treats this as an ordinary column: it is stored
    // exactly as set and plays no part in optimistic locking.
    @Column(name = "version")
    private Integer version;
  
    // IDENTITY generation leaves the value to the database column on insert, and the provider
    // writes the generated key back into this field after the row is written.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    
    @Column(name = "his_action")
    private String hisAction;

    @Column(name = "user_created_by")
    private String userCreatedBy;

    // The created, validated and last-password-change values are plain Integer columns with no
    // @Temporal, so no date conversion is applied and their meaning is set by whatever code writes
    // them.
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
    
    @Column(name = "user_last_pwd_change")
    private Integer userLastPwdChange;
    
    // The field name differs from the column name usr_pwd_change_required: JPQL must refer to
    // passwordChangeRequired, while SQL sees the column name.
    @Column(name = "usr_pwd_change_required")
    private Boolean passwordChangeRequired;

    public GlamHisSystemuser() {
    }

    // Sets only hisId, leaving every other field null, including the required usrId.
    public GlamHisSystemuser(Long hisId) {
        this.hisId = hisId;
    }

    // Fills both attributes marked optional = false, hisId and usrId.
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

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public Boolean getPasswordChangeRequired() {
        return passwordChangeRequired;
    }

    public void setPasswordChangeRequired(Boolean passwordChangeRequired) {
        this.passwordChangeRequired = passwordChangeRequired;
    }

    @Override
    public int hashCode() {
        // The hash depends on hisId alone: it is 0 while hisId is null, otherwise Long.hashCode,
        // which XORs the high and low 32 bits. For hisId 42 the result is 42; for hisId 4294967297
        // both halves are 1, so the result is 0.
        int hash = 0;
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    // Equality follows hisId only. instanceof rejects null and objects of other classes, though
    // subclasses pass. Two ids then match when both are null or when Long.equals holds, so ids 5
    // and 5 give true, null and 7 give false, and null and null give true.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisSystemuser)) {
            return false;
        }
        GlamHisSystemuser other = (GlamHisSystemuser) object;
        // The first clause covers a null this.hisId against a set other.hisId; the second avoids
        // calling equals on a null this.hisId.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the fully qualified class name and hisId appear, so no account field shows up in
        // log output.
        return "com.elranix.glam.dbo.GlamHisSystemuser[ hisId=" + hisId + " ]";
    }

    public String getUserCreatedBy() {
        return userCreatedBy;
    }

    public void setUserCreatedBy(String userCreatedBy) {
        this.userCreatedBy = userCreatedBy;
    }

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

    public Integer getUserValidatedOnByA() {
        return userValidatedOnByA;
    }

    public void setUserValidatedOnByA(Integer userValidatedOnByA) {
        this.userValidatedOnByA = userValidatedOnByA;
    }

    public String getUserValidatedByB() {
        return userValidatedByB;
    }

    public void setUserValidatedByB(String userValidatedByB) {
        this.userValidatedByB = userValidatedByB;
    }

    public Integer getUserValidatedOnByB() {
        return userValidatedOnByB;
    }

    public void setUserValidatedOnByB(Integer userValidatedOnByB) {
        this.userValidatedOnByB = userValidatedOnByB;
    }

    public Integer getUserLastPwdChange() {
        return userLastPwdChange;
    }

    public void setUserLastPwdChange(Integer userLastPwdChange) {
        this.userLastPwdChange = userLastPwdChange;
    }

}
