/*
 * Maps the krf_user columns shared by every account. These are the login data (password hash, salt
 * and iteration count), the names and contacts, the active flag, the account type, the
 * password-change state, and the creation and A/B validation stamps. resetPassword and invalidate
 * each change a group of these fields in one call, which keeps related columns consistent.
 * Assignments to application roles hang off krfUserApplicationCollection, and they are removed
 * with the user both by the JPA cascade and by the database. Equality and hashing use usrId alone.
 */
package com.elranix.krest.manager.dbo;

import com.elranix.krest.base.SystemUser;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A user account (table krf_user, key usr_id). System users (glam_systemuser) and key holders
 * (glam_objholder) extend it, each table joined by user_id; a user found through this class is
 * loaded as the subclass whose row exists.
 * <p>
 * The deleted flag, version and last change stamps live in the subclass tables, so here they are
 * held in memory only and the subclasses override their accessors. The same holds for the mail
 * flags emailUnsafe and emailSiteInspection, which are kept as mail subscriptions.
 */
@Entity
@Table(name = "krf_user")
@Inheritance(strategy = InheritanceType.JOINED)
@XmlRootElement
public class KrfUser implements IPrimaryKey, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Protected, so subclasses can read and set the key field directly. With JOINED inheritance,
     * their rows carry the same value.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "usr_id")
    protected String usrId;

    @Column(name = "usr_username")
    private String usrUsername;

    /**
     * Holds the hash that resetPassword receives, not a plain password. resetPassword writes it
     * together with usrPasswordSeed, which holds the matching salt.
     */
    @Column(name = "usr_password")
    private String usrPassword;

    @Column(name = "usr_password_seed")
    private String usrPasswordSeed;

    /**
     * Stored next to the hash and salt, but resetPassword leaves it unchanged, so a caller that
     * changes the iteration count must set it separately.
     */
    @Column(name = "usr_iteration")
    private Integer usrIteration;

    /**
     * resetPassword sets this to true every time it stores a new hash.
     */
    @Column(name = "usr_password_secured")
    private Boolean passwordSecured;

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

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Column(name = "usr_last_login")
    @Temporal(TemporalType.TIMESTAMP)
    private Date usrLastLogin;

    /**
     * Stored by constant name (EnumType.STRING). Renaming a SystemUser.eAccountType constant
     * therefore stops existing rows from loading, while reordering the constants does not.
     */
    @Column(name = "usr_account_type")
    @Enumerated(EnumType.STRING)
    private SystemUser.eAccountType accountType;

    @Column(name = "usr_pwd_change_required")
    private Boolean passwordChangeRequired;

    /**
     * resetPassword clears this to null, so once a new password is stored the account holds no
     * token.
     */
    @Column(name = "usr_pwd_change_token")
    private String passwordChangeToken;

    @Column(name = "user_created_by")
    private String userCreatedBy;

    @Column(name = "user_created_on")
    private Integer userCreatedOn;

    /**
     * Validation by A and by B are kept as two separate name/stamp pairs, and invalidate clears
     * both pairs together.
     */
    @Column(name = "user_validated_by_a")
    private String userValidatedByA;

    @Column(name = "user_validated_on_by_a")
    private Integer userValidatedOnByA;

    @Column(name = "user_validated_by_b")
    private String userValidatedByB;

    @Column(name = "user_validated_on_by_b")
    private Integer userValidatedOnByB;

    /**
     * When written by resetPassword, this holds whole seconds since the epoch.
     */
    @Column(name = "user_last_pwd_change")
    private Integer userLastPwdChange;

    /**
     * Deleting the user removes its assignments in two ways. JPA cascades REMOVE to the
     * assignments it has loaded, and the Hibernate OnDelete hint declares ON DELETE CASCADE on the
     * foreign key when Hibernate generates the schema. The link itself is owned by
     * KrfUserApplication.krfUser.
     */
    @OneToMany(mappedBy = "krfUser", cascade = CascadeType.REMOVE)
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    private Collection<KrfUserApplication> krfUserApplicationCollection;

    @Transient
    private Boolean isDeleted;

    @Transient
    private String lastChangedBy;

    @Transient
    private Date lastChangedOn;

    /**
     * Primitive boolean, so a new instance starts as false rather than null, unlike isDeleted.
     */
    @Transient
    private boolean emailUnsafe;

    @Transient
    private boolean emailSiteInspection;

    /**
     * JPA needs a no-argument constructor to build instances when it loads rows.
     */
    public KrfUser() {
    }

    public KrfUser(String usrId) {
        this.usrId = usrId;
    }

    /**
     * Writes the same field as setUsrId.
     */
    @Override
    public void setId(String id) {
        this.usrId = id;
    }

    /**
     * Stores a new password hash with its salt and records the time of the change (epoch
     * seconds); a user with a new password no longer has to change it.
     */
    public void resetPassword(String salt, String hash) {
        this.usrPasswordSeed = salt;
        this.usrPassword = hash;
        // Marks the account as secured on every reset.
        this.passwordSecured = true;
        // Clearing both the required flag and the token leaves no pending password change on the
        // account.
        this.passwordChangeRequired = false;
        this.passwordChangeToken = null;
        // Dividing the millisecond time by 1000 gives whole seconds: for example, 1700000000123 ms
        // becomes 1700000000. The cast to int keeps that value unchanged while it stays below
        // 2147483647.
        this.userLastPwdChange = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
    }

    /**
     * Deactivates the account until it is validated again: the user is inactive and earlier
     * validations are cleared.
     */
    public void invalidate() {
        // Set to false rather than null, so the flag holds a definite value after the call.
        this.usrIsActive = false;
        // Both validation pairs are cleared, so the record shows no validation at all until they
        // are set again.
        this.userValidatedByA = null;
        this.userValidatedOnByA = null;
        this.userValidatedByB = null;
        this.userValidatedOnByB = null;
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

    public String getUsrPasswordSeed() {
        return usrPasswordSeed;
    }

    public void setUsrPasswordSeed(String usrPasswordSeed) {
        this.usrPasswordSeed = usrPasswordSeed;
    }

    public Integer getUsrIteration() {
        return usrIteration;
    }

    public void setUsrIteration(Integer usrIteration) {
        this.usrIteration = usrIteration;
    }

    public Boolean getPasswordSecured() {
        return passwordSecured;
    }

    public void setPasswordSecured(Boolean passwordSecured) {
        this.passwordSecured = passwordSecured;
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

    /**
     * First and last name as "first, last".
     */
    public String getFullName() {
        // A null name part appears as the text null; for example, first name Ann with no last name
        // gives "Ann, null".
        return usrFirstname + ", " + usrLastname;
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

    public Date getUsrLastLogin() {
        return usrLastLogin;
    }

    public void setUsrLastLogin(Date usrLastLogin) {
        this.usrLastLogin = usrLastLogin;
    }

    public SystemUser.eAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(SystemUser.eAccountType accountType) {
        this.accountType = accountType;
    }

    public Boolean getPasswordChangeRequired() {
        return passwordChangeRequired;
    }

    public void setPasswordChangeRequired(Boolean passwordChangeRequired) {
        this.passwordChangeRequired = passwordChangeRequired;
    }

    public String getPasswordChangeToken() {
        return passwordChangeToken;
    }

    public void setPasswordChangeToken(String passwordChangeToken) {
        this.passwordChangeToken = passwordChangeToken;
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

    /**
     * The application roles of the user.
     */
    @XmlTransient
    public Collection<KrfUserApplication> getKrfUserApplicationCollection() {
        // OneToMany is lazy by default in JPA, so reading this outside the session that loaded the
        // user can fail in Hibernate.
        return krfUserApplicationCollection;
    }

    public void setKrfUserApplicationCollection(Collection<KrfUserApplication> krfUserApplicationCollection) {
        this.krfUserApplicationCollection = krfUserApplicationCollection;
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

    public boolean isEmailUnsafe() {
        return emailUnsafe;
    }

    public void setEmailUnsafe(boolean emailUnsafe) {
        this.emailUnsafe = emailUnsafe;
    }

    public boolean isEmailSiteInspection() {
        return emailSiteInspection;
    }

    public void setEmailSiteInspection(boolean emailSiteInspection) {
        this.emailSiteInspection = emailSiteInspection;
    }

    @Override
    public int hashCode() {
        // Uses the key only, so changing usrId on an instance already held in a hash set leaves it
        // in the wrong bucket.
        return usrId != null ? usrId.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof KrfUser)) {
            return false;
        }
        KrfUser other = (KrfUser) object;
        // Because of instanceof, a subclass instance and a plain KrfUser with the same usrId
        // compare equal in either direction, unless a subclass overrides equals.
        return (this.usrId == null) ? other.usrId == null : this.usrId.equals(other.usrId);
    }

    @Override
    public String toString() {
        return "com.elranix.krest.manager.dbo.KrfUser[ usrId=" + usrId + " ]";
    }
}
