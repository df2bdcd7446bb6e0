/*
 * JPA entity mapping the glam_his_objholder table, where each row holds a copy of user account
 * columns (names, contacts, role, last login, flags) plus objholder flags, keyed by a
 * database-generated his_id and tagged with a his_action string. Because the key is his_id rather
 * than usr_id, one usrId can appear in many rows. The named queries let callers fetch rows by
 * equality on a single attribute, and @XmlRootElement lets JAXB marshal an instance as an XML root
 * element. Beyond plain getters and setters, only equals, hashCode and toString carry logic, and
 * all three look only at hisId.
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
 * The table name is given explicitly, so the class name can change without moving the table, but
 * the named queries use the entity name GlamHisObjholder in their JPQL and would have to follow
 * such a rename.
 */
@Entity
@Table(name = "glam_his_objholder")
@XmlRootElement
@NamedQueries({
        // Each query is looked up by its string name and binds one parameter named after the
        // field; JPQL refers to Java field names, not column names, so renaming a field means
        // editing its query text too. For example, findByUsrId with usrId "u1" returns every row
        // holding that user, in no set order, since none of these queries has an ORDER BY.
        @NamedQuery(name = "GlamHisObjholder.findAll", query = "SELECT g FROM GlamHisObjholder g"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrId", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrId = :usrId"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrUsername", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrUsername = :usrUsername"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrPassword", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrPassword = :usrPassword"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrFirstname", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrFirstname = :usrFirstname"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrLastname", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrLastname = :usrLastname"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrContactCellNo", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrContactCellNo = :usrContactCellNo"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrContactWorkNo", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrContactWorkNo = :usrContactWorkNo"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrContactEmail", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrContactEmail = :usrContactEmail"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrEmployeeNo", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrEmployeeNo = :usrEmployeeNo"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrIsActive", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrIsActive = :usrIsActive"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrSystemRole", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrSystemRole = :usrSystemRole"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrLastLogin", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrLastLogin = :usrLastLogin"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrApiKey", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrApiKey = :usrApiKey"),
        @NamedQuery(name = "GlamHisObjholder.findByUsrTimezoneId", query = "SELECT g FROM GlamHisObjholder g WHERE g.usrTimezoneId = :usrTimezoneId"),
        @NamedQuery(name = "GlamHisObjholder.findByIsDeleted", query = "SELECT g FROM GlamHisObjholder g WHERE g.isDeleted = :isDeleted"),
        @NamedQuery(name = "GlamHisObjholder.findByLastChangedBy", query = "SELECT g FROM GlamHisObjholder g WHERE g.lastChangedBy = :lastChangedBy"),
        @NamedQuery(name = "GlamHisObjholder.findByLastChangedOn", query = "SELECT g FROM GlamHisObjholder g WHERE g.lastChangedOn = :lastChangedOn"),
        @NamedQuery(name = "GlamHisObjholder.findByVersion", query = "SELECT g FROM GlamHisObjholder g WHERE g.version = :version"),
        @NamedQuery(name = "GlamHisObjholder.findByObjholderActive", query = "SELECT g FROM GlamHisObjholder g WHERE g.objholderActive = :objholderActive"),
        @NamedQuery(name = "GlamHisObjholder.findByObjholderIsOwner", query = "SELECT g FROM GlamHisObjholder g WHERE g.objholderIsOwner = :objholderIsOwner"),
        @NamedQuery(name = "GlamHisObjholder.findByHisId", query = "SELECT g FROM GlamHisObjholder g WHERE g.hisId = :hisId")})
public class GlamHisObjholder implements Serializable {
    private static final long serialVersionUID = 1L;
    // usr_id is the only user column marked non-optional, so a row is expected to carry it; it is
    // not the key, so several rows may share the same value.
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
    // The Boolean wrapper fields can be null when the column has no value, so callers unboxing
    // them must check for null first.
    @Column(name = "usr_is_active")
    private Boolean usrIsActive;
    @Column(name = "usr_system_role")
    private String usrSystemRole;
    // TIMESTAMP keeps both the date and the time of day, here and for last_changed_on below.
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
    // version is a plain column, not a JPA @Version field, so the provider neither increments nor
    // checks it; whatever value the caller sets is stored as is.
    @Column(name = "version")
    private Integer version;
    @Column(name = "objholder_active")
    private Boolean objholderActive;
    @Column(name = "objholder_is_owner")
    private Boolean objholderIsOwner;
    // his_id is the primary key with IDENTITY generation: the database assigns it on insert, so a
    // new instance holds null until it is persisted and flushed, and equals and hashCode see that
    // null until then.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    // his_action is free text; nothing in this class limits which values it takes.
    @Column(name = "his_action")
    private String hisAction;
    // isSupervisor is a primitive boolean, so a new instance starts false, whereas the wrapper
    // fields start null.
    @Column(name = "is_supervisor")
    private boolean isSupervisor;
    @Column(name = "group_id")
    private Integer groupId;
    @Column(name = "auto_approvable")
    private Boolean autoApprovable;
    // EnumType.STRING stores the constant's name in usr_account_type, so reordering the
    // SystemUser.eAccountType constants leaves stored rows valid, but renaming one makes rows
    // already stored no longer match it.
    @Column(name = "usr_account_type")
    @Enumerated(EnumType.STRING)
    private SystemUser.eAccountType accountType;
    // The Java names of this and the next field differ from their column names; JPQL would have to
    // use the Java names.
    @Column(name = "user_last_pwd_change")
    private Integer passwordLastChange;
    @Column(name = "usr_pwd_change_required")
    private Boolean passwordChangeRequired;

    // JPA needs this no-argument constructor to create instances when loading query results.
    public GlamHisObjholder() {
    }

    // Sets only the key, leaving every other field null and isSupervisor false.
    public GlamHisObjholder(Long hisId) {
        this.hisId = hisId;
    }

    // Sets the key and usrId, the two fields marked optional=false.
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

    // The is-prefix getter for a primitive boolean follows the JavaBeans rule, so bean tools see a
    // property named isSupervisor.
    public boolean isIsSupervisor() {
        return isSupervisor;
    }

    public void setIsSupervisor(boolean isSupervisor) {
        this.isSupervisor = isSupervisor;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Boolean getAutoApprovable() {
        return autoApprovable;
    }

    public void setAutoApprovable(Boolean autoApprovable) {
        this.autoApprovable = autoApprovable;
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
        // The hash is hisId's hash, or 0 when hisId is null, so it stays consistent with equals,
        // which also compares only hisId; an instance with hisId 42 hashes to
        // Long.valueOf(42).hashCode(), which is 42.
        int hash = 0;
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisObjholder)) {
            return false;
        }
        GlamHisObjholder other = (GlamHisObjholder) object;
        // Past the type check, the result depends only on hisId, so two rows with the same usrId
        // but hisIds 7 and 8 are unequal even if every other column matches.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the class name and key, for example com.elranix.glam.dbo.GlamHisObjholder[
        // hisId=42 ], and none of the user columns.
        return "com.elranix.glam.dbo.GlamHisObjholder[ hisId=" + hisId + " ]";
    }

}
