/*
 * Plain JAXB bean carrying the directory settings; with field access every private field,
 * serverPwd included, is marshalled as it stands. No accessor validates or combines values: each
 * getter returns its field and each setter replaces it. The boxed Integer and Boolean fields and
 * the two enums can all be null, meaning not set, and the enum constants travel by name.
 */
package com.elranix.krest.base;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The LDAP / Active Directory settings as the REST interface shows them: the server connection,
 * the attributes a user entry is read from and the directory groups mapped to the roles.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LdapSettings {

    /**
     * JAXB writes and reads these by constant name, so renaming a constant changes the text that
     * stored or exchanged documents must carry.
     */
    public enum eLdapEncryption {
        NONE,
        SSL,
        TLS
    }

    /**
     * SIMPLE is the only constant, so any other authentication name in an incoming document has
     * nothing to map to.
     */
    public enum eLdapAuthentication {
        SIMPLE
    }

    /**
     * Boxed, so it is null until setId is called.
     */
    private Integer id;
    private String server;
    /**
     * Boxed so an unset port stays null instead of reading as 0.
     */
    private Integer port;
    private String protocol;
    private String serverDn;
    /**
     * Stored as given; this class neither hides nor transforms it, and field access puts it in the
     * marshalled document.
     */
    private String serverPwd;
    /**
     * Null until set; besides null, SIMPLE is its only possible value.
     */
    private eLdapAuthentication authenticationType;
    private String searchBase;
    private String baseDn;
    private String objectClass;
    private String userFilter;
    private String attrUserId;
    private String attrUserName;
    private String attrUserMail;
    private String attrUserPassword;
    private String attrUserFirstname;
    private String attrUserLastname;
    private String attrUserTelWork;
    private String attrUserTelCell;
    /**
     * Three states: true, false, or null when never set.
     */
    private Boolean allowEmailAsUsername;
    private String attrDn;
    private String attrGuid;
    /**
     * Null means unset, which is a different state from NONE.
     */
    private eLdapEncryption encryption;
    /**
     * The role fields below each hold one String; nothing here stops two of them from holding the
     * same value.
     */
    private String roleApprover;
    private String roleRequester;
    private String roleAdmin;
    private String roleUserAdmin;
    private String roleCashManagement;
    private String roleSiteAccess;
    private String ldapConfigA;
    private String ldapConfigB;
    private String roleDn;
    private String groupSearchFilter;

    /**
     * JAXB needs this no-argument constructor to create the object before filling its fields.
     */
    public LdapSettings() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Null when unset; assigning the result to an int unboxes it and throws NullPointerException.
     */
    public Integer getPort() {
        return port;
    }

    /**
     * Accepts any Integer, including null, zero or negative values; no range check is made here.
     */
    public void setPort(Integer port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getServerDn() {
        return serverDn;
    }

    public void setServerDn(String serverDn) {
        this.serverDn = serverDn;
    }

    /**
     * Returns the exact String stored by setServerPwd.
     */
    public String getServerPwd() {
        return serverPwd;
    }

    public void setServerPwd(String serverPwd) {
        this.serverPwd = serverPwd;
    }

    /**
     * A switch on the result throws NullPointerException when the type was never set.
     */
    public eLdapAuthentication getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(eLdapAuthentication authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getSearchBase() {
        return searchBase;
    }

    public void setSearchBase(String searchBase) {
        this.searchBase = searchBase;
    }

    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    public String getUserFilter() {
        return userFilter;
    }

    public void setUserFilter(String userFilter) {
        this.userFilter = userFilter;
    }

    public String getAttrUserId() {
        return attrUserId;
    }

    public void setAttrUserId(String attrUserId) {
        this.attrUserId = attrUserId;
    }

    public String getAttrUserName() {
        return attrUserName;
    }

    public void setAttrUserName(String attrUserName) {
        this.attrUserName = attrUserName;
    }

    public String getAttrUserMail() {
        return attrUserMail;
    }

    public void setAttrUserMail(String attrUserMail) {
        this.attrUserMail = attrUserMail;
    }

    public String getAttrUserPassword() {
        return attrUserPassword;
    }

    public void setAttrUserPassword(String attrUserPassword) {
        this.attrUserPassword = attrUserPassword;
    }

    public String getAttrUserFirstname() {
        return attrUserFirstname;
    }

    public void setAttrUserFirstname(String attrUserFirstname) {
        this.attrUserFirstname = attrUserFirstname;
    }

    public String getAttrUserLastname() {
        return attrUserLastname;
    }

    public void setAttrUserLastname(String attrUserLastname) {
        this.attrUserLastname = attrUserLastname;
    }

    public String getAttrUserTelWork() {
        return attrUserTelWork;
    }

    public void setAttrUserTelWork(String attrUserTelWork) {
        this.attrUserTelWork = attrUserTelWork;
    }

    public String getAttrUserTelCell() {
        return attrUserTelCell;
    }

    public void setAttrUserTelCell(String attrUserTelCell) {
        this.attrUserTelCell = attrUserTelCell;
    }

    /**
     * May be null, so a direct test such as if (getAllowEmailAsUsername()) throws
     * NullPointerException until the flag is set; Boolean.TRUE.equals(...) reads null as false.
     */
    public Boolean getAllowEmailAsUsername() {
        return allowEmailAsUsername;
    }

    /**
     * Null is stored as is and is not turned into false.
     */
    public void setAllowEmailAsUsername(Boolean allowEmailAsUsername) {
        this.allowEmailAsUsername = allowEmailAsUsername;
    }

    public String getAttrDn() {
        return attrDn;
    }

    public void setAttrDn(String attrDn) {
        this.attrDn = attrDn;
    }

    public String getAttrGuid() {
        return attrGuid;
    }

    public void setAttrGuid(String attrGuid) {
        this.attrGuid = attrGuid;
    }

    /**
     * Null is a fourth outcome beside NONE, SSL and TLS; a switch on it throws
     * NullPointerException.
     */
    public eLdapEncryption getEncryption() {
        return encryption;
    }

    /**
     * Passing null clears the choice rather than selecting NONE.
     */
    public void setEncryption(eLdapEncryption encryption) {
        this.encryption = encryption;
    }

    public String getRoleApprover() {
        return roleApprover;
    }

    public void setRoleApprover(String roleApprover) {
        this.roleApprover = roleApprover;
    }

    public String getRoleRequester() {
        return roleRequester;
    }

    public void setRoleRequester(String roleRequester) {
        this.roleRequester = roleRequester;
    }

    public String getRoleAdmin() {
        return roleAdmin;
    }

    public void setRoleAdmin(String roleAdmin) {
        this.roleAdmin = roleAdmin;
    }

    public String getRoleUserAdmin() {
        return roleUserAdmin;
    }

    public void setRoleUserAdmin(String roleUserAdmin) {
        this.roleUserAdmin = roleUserAdmin;
    }

    public String getRoleCashManagement() {
        return roleCashManagement;
    }

    public void setRoleCashManagement(String roleCashManagement) {
        this.roleCashManagement = roleCashManagement;
    }

    public String getRoleSiteAccess() {
        return roleSiteAccess;
    }

    public void setRoleSiteAccess(String roleSiteAccess) {
        this.roleSiteAccess = roleSiteAccess;
    }

    public String getLdapConfigA() {
        return ldapConfigA;
    }

    public void setLdapConfigA(String ldapConfigA) {
        this.ldapConfigA = ldapConfigA;
    }

    public String getLdapConfigB() {
        return ldapConfigB;
    }

    public void setLdapConfigB(String ldapConfigB) {
        this.ldapConfigB = ldapConfigB;
    }

    public String getRoleDn() {
        return roleDn;
    }

    public void setRoleDn(String roleDn) {
        this.roleDn = roleDn;
    }

    public String getGroupSearchFilter() {
        return groupSearchFilter;
    }

    public void setGroupSearchFilter(String groupSearchFilter) {
        this.groupSearchFilter = groupSearchFilter;
    }
}
