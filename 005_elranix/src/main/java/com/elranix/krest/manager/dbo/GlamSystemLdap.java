/*
 * Maps one row of the glam_system_ldap table to a JPA entity that is also a JAXB document, so the
 * same object can be loaded through Hibernate and sent or received as XML. Apart from the
 * generated id, every column is a nullable wrapper or string that its getter and setter copy in
 * and out, with no checks or defaults. Because the class does not implement IPrimaryKey,
 * DaoTyped.saveNew gives it no GUID, and the database fills the key on insert.
 */
package com.elranix.krest.manager.dbo;

import com.elranix.krest.base.LdapSettings;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The LDAP / Active Directory settings (table glam_system_ldap); the row with the highest id is the
 * one in use.
 */
@Entity
@Table(name = "glam_system_ldap")
@XmlRootElement
public class GlamSystemLdap implements Serializable {

    /**
     * Fixed at 1, so Java serialization still accepts instances written before a field was added
     * or removed; change it only when old serialized forms must be rejected.
     */
    private static final long serialVersionUID = 1L;

    /**
     * With IDENTITY generation the key stays null until the insert runs and is then read back from
     * the database; Hibernate's saveOrUpdate, used by DaoTyped.addOrUpdate, treats a null id as a
     * new row and a set one as an update.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;

    /**
     * Like the other plain columns, any value, null or an empty string included, is stored as
     * given; nothing in this class checks its format.
     */
    @Column(name = "ldap_server")
    private String ldapServer;

    /**
     * Integer rather than int, so a missing port reads back as null; unboxing it into an int
     * without a check throws NullPointerException.
     */
    @Column(name = "ldap_server_port")
    private Integer ldapServerPort;

    @Column(name = "ldap_protocol")
    private String ldapProtocol;

    @Column(name = "ldap_server_dn")
    private String ldapServerDn;

    @Column(name = "ldap_server_password")
    private String ldapServerPassword;

    /**
     * Stored by constant name (EnumType.STRING), so reordering the constants of
     * eLdapAuthentication does no harm, but renaming one makes rows saved under the old name fail
     * to load, because the stored name no longer matches a constant.
     */
    @Column(name = "ldap_authentication_type")
    @Enumerated(EnumType.STRING)
    private LdapSettings.eLdapAuthentication ldapAuthenticationType;

    @Column(name = "ldap_search_base")
    private String ldapSearchBase;

    @Column(name = "ldap_base_dn")
    private String ldapBaseDn;

    @Column(name = "ldap_object_class")
    private String ldapObjectClass;

    @Column(name = "ldap_user_filter")
    private String ldapUserFilter;

    /**
     * Each of the ldapAttr* columns from here on holds one string per setting and is read and
     * written unchanged; what the value means is decided by the code that reads this entity.
     */
    @Column(name = "ldap_attr_user_id")
    private String ldapAttrUserId;

    @Column(name = "ldap_attr_user_name")
    private String ldapAttrUserName;

    @Column(name = "ldap_attr_user_mail")
    private String ldapAttrUserMail;

    @Column(name = "ldap_attr_user_pwd")
    private String ldapAttrUserPwd;

    @Column(name = "ldap_attr_user_first_name")
    private String ldapAttrUserFirstName;

    @Column(name = "ldap_attr_user_last_name")
    private String ldapAttrUserLastName;

    @Column(name = "ldap_attr_user_tel_work")
    private String ldapAttrUserTelWork;

    @Column(name = "ldap_attr_user_tel_cell")
    private String ldapAttrUserTelCell;

    /**
     * A Boolean with three states: null for an empty column, true and false; a caller that tests
     * it as a boolean must handle null first, or unboxing throws.
     */
    @Column(name = "ldap_allow_email_as_username")
    private Boolean ldapAllowEmailAsUsername;

    @Column(name = "ldap_attr_dn")
    private String ldapAttrDn;

    @Column(name = "ldap_attr_guid")
    private String ldapAttrGuid;

    /**
     * Follows the same storage rule as ldapAuthenticationType: the name of the eLdapEncryption
     * constant is written, so renaming a constant breaks rows saved under the old name.
     */
    @Column(name = "ldap_encryption")
    @Enumerated(EnumType.STRING)
    private LdapSettings.eLdapEncryption ldapEncryption;

    /**
     * The role columns from here through ldapSiteAccessRole are independent strings; none is
     * required, and an empty one is saved as empty, not as null.
     */
    @Column(name = "ldap_approver_role")
    private String ldapApproverRole;

    @Column(name = "ldap_requester_role")
    private String ldapRequesterRole;

    @Column(name = "ldap_admin_role")
    private String ldapAdminRole;

    @Column(name = "ldap_user_admin_role")
    private String ldapUserAdminRole;

    @Column(name = "ldap_cash_management_role")
    private String ldapCashManagementRole;

    @Column(name = "ldap_site_access_role")
    private String ldapSiteAccessRole;

    /**
     * configA and configB, like every other string column, are copied in and out unchanged.
     */
    @Column(name = "config_a")
    private String configA;

    @Column(name = "config_b")
    private String configB;

    /**
     * The last four columns hold one string each for the whole settings row, apart from the
     * GlamSystemLdapRole table, which keeps one group-to-role pair per row.
     */
    @Column(name = "ldap_role_dn")
    private String ldapRoleDn;

    @Column(name = "ldap_group_search_filter")
    private String ldapGroupSearchFilter;

    @Column(name = "ldap_role_base")
    private String ldapRoleBase;

    @Column(name = "ldap_role_search")
    private String ldapRoleSearch;

    /**
     * JPA and JAXB both need this public no-argument constructor to create an instance before they
     * fill the fields; every field starts null.
     */
    public GlamSystemLdap() {
    }

    /**
     * With no XmlAccessorType on this class, JAXB binds through the public getter/setter pairs, so
     * each pair below becomes one XML element named after its property.
     */
    public Integer getId() {
        return id;
    }

    /**
     * Setting an id on a new object makes saveOrUpdate treat it as an existing row and issue an
     * update instead of an insert.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getLdapServer() {
        return ldapServer;
    }

    public void setLdapServer(String ldapServer) {
        this.ldapServer = ldapServer;
    }

    public Integer getLdapServerPort() {
        return ldapServerPort;
    }

    public void setLdapServerPort(Integer ldapServerPort) {
        this.ldapServerPort = ldapServerPort;
    }

    public String getLdapProtocol() {
        return ldapProtocol;
    }

    public void setLdapProtocol(String ldapProtocol) {
        this.ldapProtocol = ldapProtocol;
    }

    public String getLdapServerDn() {
        return ldapServerDn;
    }

    public void setLdapServerDn(String ldapServerDn) {
        this.ldapServerDn = ldapServerDn;
    }

    public String getLdapServerPassword() {
        return ldapServerPassword;
    }

    public void setLdapServerPassword(String ldapServerPassword) {
        this.ldapServerPassword = ldapServerPassword;
    }

    public LdapSettings.eLdapAuthentication getLdapAuthenticationType() {
        return ldapAuthenticationType;
    }

    public void setLdapAuthenticationType(LdapSettings.eLdapAuthentication ldapAuthenticationType) {
        this.ldapAuthenticationType = ldapAuthenticationType;
    }

    public String getLdapSearchBase() {
        return ldapSearchBase;
    }

    public void setLdapSearchBase(String ldapSearchBase) {
        this.ldapSearchBase = ldapSearchBase;
    }

    public String getLdapBaseDn() {
        return ldapBaseDn;
    }

    public void setLdapBaseDn(String ldapBaseDn) {
        this.ldapBaseDn = ldapBaseDn;
    }

    public String getLdapObjectClass() {
        return ldapObjectClass;
    }

    public void setLdapObjectClass(String ldapObjectClass) {
        this.ldapObjectClass = ldapObjectClass;
    }

    public String getLdapUserFilter() {
        return ldapUserFilter;
    }

    public void setLdapUserFilter(String ldapUserFilter) {
        this.ldapUserFilter = ldapUserFilter;
    }

    public String getLdapAttrUserId() {
        return ldapAttrUserId;
    }

    public void setLdapAttrUserId(String ldapAttrUserId) {
        this.ldapAttrUserId = ldapAttrUserId;
    }

    public String getLdapAttrUserName() {
        return ldapAttrUserName;
    }

    public void setLdapAttrUserName(String ldapAttrUserName) {
        this.ldapAttrUserName = ldapAttrUserName;
    }

    public String getLdapAttrUserMail() {
        return ldapAttrUserMail;
    }

    public void setLdapAttrUserMail(String ldapAttrUserMail) {
        this.ldapAttrUserMail = ldapAttrUserMail;
    }

    public String getLdapAttrUserPwd() {
        return ldapAttrUserPwd;
    }

    public void setLdapAttrUserPwd(String ldapAttrUserPwd) {
        this.ldapAttrUserPwd = ldapAttrUserPwd;
    }

    public String getLdapAttrUserFirstName() {
        return ldapAttrUserFirstName;
    }

    public void setLdapAttrUserFirstName(String ldapAttrUserFirstName) {
        this.ldapAttrUserFirstName = ldapAttrUserFirstName;
    }

    public String getLdapAttrUserLastName() {
        return ldapAttrUserLastName;
    }

    public void setLdapAttrUserLastName(String ldapAttrUserLastName) {
        this.ldapAttrUserLastName = ldapAttrUserLastName;
    }

    public String getLdapAttrUserTelWork() {
        return ldapAttrUserTelWork;
    }

    public void setLdapAttrUserTelWork(String ldapAttrUserTelWork) {
        this.ldapAttrUserTelWork = ldapAttrUserTelWork;
    }

    public String getLdapAttrUserTelCell() {
        return ldapAttrUserTelCell;
    }

    public void setLdapAttrUserTelCell(String ldapAttrUserTelCell) {
        this.ldapAttrUserTelCell = ldapAttrUserTelCell;
    }

    public Boolean getLdapAllowEmailAsUsername() {
        return ldapAllowEmailAsUsername;
    }

    public void setLdapAllowEmailAsUsername(Boolean ldapAllowEmailAsUsername) {
        this.ldapAllowEmailAsUsername = ldapAllowEmailAsUsername;
    }

    public String getLdapAttrDn() {
        return ldapAttrDn;
    }

    public void setLdapAttrDn(String ldapAttrDn) {
        this.ldapAttrDn = ldapAttrDn;
    }

    public String getLdapAttrGuid() {
        return ldapAttrGuid;
    }

    public void setLdapAttrGuid(String ldapAttrGuid) {
        this.ldapAttrGuid = ldapAttrGuid;
    }

    public LdapSettings.eLdapEncryption getLdapEncryption() {
        return ldapEncryption;
    }

    public void setLdapEncryption(LdapSettings.eLdapEncryption ldapEncryption) {
        this.ldapEncryption = ldapEncryption;
    }

    public String getLdapApproverRole() {
        return ldapApproverRole;
    }

    public void setLdapApproverRole(String ldapApproverRole) {
        this.ldapApproverRole = ldapApproverRole;
    }

    public String getLdapRequesterRole() {
        return ldapRequesterRole;
    }

    public void setLdapRequesterRole(String ldapRequesterRole) {
        this.ldapRequesterRole = ldapRequesterRole;
    }

    public String getLdapAdminRole() {
        return ldapAdminRole;
    }

    public void setLdapAdminRole(String ldapAdminRole) {
        this.ldapAdminRole = ldapAdminRole;
    }

    public String getLdapUserAdminRole() {
        return ldapUserAdminRole;
    }

    public void setLdapUserAdminRole(String ldapUserAdminRole) {
        this.ldapUserAdminRole = ldapUserAdminRole;
    }

    public String getLdapCashManagementRole() {
        return ldapCashManagementRole;
    }

    public void setLdapCashManagementRole(String ldapCashManagementRole) {
        this.ldapCashManagementRole = ldapCashManagementRole;
    }

    public String getLdapSiteAccessRole() {
        return ldapSiteAccessRole;
    }

    public void setLdapSiteAccessRole(String ldapSiteAccessRole) {
        this.ldapSiteAccessRole = ldapSiteAccessRole;
    }

    public String getConfigA() {
        return configA;
    }

    public void setConfigA(String configA) {
        this.configA = configA;
    }

    public String getConfigB() {
        return configB;
    }

    public void setConfigB(String configB) {
        this.configB = configB;
    }

    public String getLdapRoleDn() {
        return ldapRoleDn;
    }

    public void setLdapRoleDn(String ldapRoleDn) {
        this.ldapRoleDn = ldapRoleDn;
    }

    public String getLdapGroupSearchFilter() {
        return ldapGroupSearchFilter;
    }

    public void setLdapGroupSearchFilter(String ldapGroupSearchFilter) {
        this.ldapGroupSearchFilter = ldapGroupSearchFilter;
    }

    public String getLdapRoleBase() {
        return ldapRoleBase;
    }

    public void setLdapRoleBase(String ldapRoleBase) {
        this.ldapRoleBase = ldapRoleBase;
    }

    public String getLdapRoleSearch() {
        return ldapRoleSearch;
    }

    public void setLdapRoleSearch(String ldapRoleSearch) {
        this.ldapRoleSearch = ldapRoleSearch;
    }
}
