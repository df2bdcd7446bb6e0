/*
 * JAXB bean for one user account, marshalled by field, so every private field, the password fields
 * and tokens included, appears in the document whenever it is set. Apart from isActive(), which
 * folds a null flag to false, each accessor returns or replaces its field unchanged.
 */
package com.elranix.krest.base;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user as the REST interface shows it: the account details, its application roles
 * (userAppRole) and, on requests, the password fields (password, newPassword, confirmPassword).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemUser {

    /**
     * Where the account is managed: INTERNAL in this system, EXTERNAL in a directory (LDAP/SSO),
     * SYSTEM for the service accounts of the programs.
     */
    public enum eAccountType {
        INTERNAL,
        EXTERNAL,
        SYSTEM
    }

    private String userId;
    private String userName;
    /**
     * The three password fields are plain Strings kept as given; nothing here compares newPassword
     * with confirmPassword.
     */
    private String password;
    private String newPassword;
    private String confirmPassword;
    private String firstName;
    private String lastName;
    private String cellNo;
    private String workNo;
    private String email;
    /**
     * A mutable Date held by reference; the getter hands out the same object.
     */
    private Date lastLogin;
    /**
     * Field access makes JAXB read this field, not isActive(), so a missing flag stays absent in
     * the document even though isActive() reports false.
     */
    private Boolean isActive;
    private eAccountType accountType;
    /**
     * These three flags are Boolean, so each can be true, false or null; unlike isActive nothing
     * folds null to false.
     */
    private Boolean emailUnsafe;
    private Boolean emailSiteInspection;
    private Boolean passwordChangeRequired;
    private String passwordToken;
    private String token;
    /**
     * Starts empty so a new user marshals with no roles; setUserAppRole may still store null.
     */
    private List<UserAppRole> userAppRole = new ArrayList<UserAppRole>();

    /**
     * JAXB needs the no-argument constructor to build the object before filling its fields.
     */
    public SystemUser() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getConfirmPassword() {
        return confirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCellNo() {
        return cellNo;
    }

    public void setCellNo(String cellNo) {
        this.cellNo = cellNo;
    }

    public String getWorkNo() {
        return workNo;
    }

    public void setWorkNo(String workNo) {
        this.workNo = workNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    /**
     * A missing flag reads as inactive.
     */
    public boolean isActive() {
        // Worked: null gives false, Boolean.TRUE gives true, Boolean.FALSE gives false; the &&
        // stops before unboxing a null.
        return isActive != null && isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public eAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(eAccountType accountType) {
        this.accountType = accountType;
    }

    /**
     * May return null; unboxing it into a boolean throws NullPointerException.
     */
    public Boolean getEmailUnsafe() {
        return emailUnsafe;
    }

    public void setEmailUnsafe(Boolean emailUnsafe) {
        this.emailUnsafe = emailUnsafe;
    }

    public Boolean getEmailSiteInspection() {
        return emailSiteInspection;
    }

    public void setEmailSiteInspection(Boolean emailSiteInspection) {
        this.emailSiteInspection = emailSiteInspection;
    }

    /**
     * Null when never set, which differs from an explicit false.
     */
    public Boolean getPasswordChangeRequired() {
        return passwordChangeRequired;
    }

    public void setPasswordChangeRequired(Boolean passwordChangeRequired) {
        this.passwordChangeRequired = passwordChangeRequired;
    }

    public String getPasswordToken() {
        return passwordToken;
    }

    public void setPasswordToken(String passwordToken) {
        this.passwordToken = passwordToken;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Returns the live list, so adding to it changes this user's roles.
     */
    public List<UserAppRole> getUserAppRole() {
        return userAppRole;
    }

    /**
     * Replaces the list by reference; later changes to the passed list show here.
     */
    public void setUserAppRole(List<UserAppRole> userAppRole) {
        this.userAppRole = userAppRole;
    }
}
