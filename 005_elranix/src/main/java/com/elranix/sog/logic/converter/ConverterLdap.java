/*
 * Translates LDAP configuration between the stored GlamSystemLdap entity and the
 * ExtendedLdapSettings DTO in both directions. toApiSettings creates a fresh DTO and copies every
 * stored field, including the id. updateLdapSettings merges a DTO into an existing entity and
 * skips each null field. The nested ExtendedLdapSettings subclass adds two group location fields,
 * which the entity keeps under role-named properties. Both methods are static and share no state.
 */
package com.elranix.sog.logic.converter;

import java.util.Objects;

import com.elranix.krest.base.LdapSettings;
import com.elranix.krest.manager.dbo.GlamSystemLdap;

public class ConverterLdap {

    /**
     * Adds two group location fields to LdapSettings; toApiSettings fills them and
     * updateLdapSettings reads them, so a caller that needs them must work with this subtype
     * rather than plain LdapSettings.
     */
    public static final class ExtendedLdapSettings extends LdapSettings {

        /**
         * Stored in the entity as ldapRoleBase, not under a group name.
         */
        private String groupBaseDN;
        /**
         * Stored in the entity as ldapRoleSearch.
         */
        private String groupSearchBase;

        /**
         * Leaves both group fields null; toApiSettings starts from this instance and fills it.
         */
        public ExtendedLdapSettings() {
        }

        public String getGroupBaseDN() {
            return groupBaseDN;
        }

        public void setGroupBaseDN(String groupBaseDN) {
            this.groupBaseDN = groupBaseDN;
        }

        public String getGroupSearchBase() {
            return groupSearchBase;
        }

        public void setGroupSearchBase(String groupSearchBase) {
            this.groupSearchBase = groupSearchBase;
        }

    }

    /**
     * Converts the LDAP settings from the Db to LdapSettings DTO {@link LdapSettings}.
     * 
     * @param ldap {@link GlamSystemLdap}
     * @return Converted {@link LdapSettings}
     */
    public static ExtendedLdapSettings toApiSettings(GlamSystemLdap ldap) {
        // A new DTO is built on each call, so calling setters on the result never changes the
        // entity; writing values back goes through updateLdapSettings.
        ExtendedLdapSettings api = new ExtendedLdapSettings();
        // without LDAP settings in the DB an empty setting is returned instead of null
        if (ldap == null) {
            return api;
        }
        // Each entity field is copied as is, including the server password and any nulls, so a
        // value missing in the entity shows up as null in the DTO.
        api.setId(ldap.getId());
        // ldap specific
        api.setServer(ldap.getLdapServer());
        api.setPort(ldap.getLdapServerPort());
        api.setProtocol(ldap.getLdapProtocol());
        api.setServerDn(ldap.getLdapServerDn());
        api.setServerPwd(ldap.getLdapServerPassword());
        api.setAuthenticationType(ldap.getLdapAuthenticationType());
        api.setSearchBase(ldap.getLdapSearchBase());
        api.setBaseDn(ldap.getLdapBaseDn());
        api.setObjectClass(ldap.getLdapObjectClass());
        api.setUserFilter(ldap.getLdapUserFilter());
        // attribute specific
        api.setAttrUserId(ldap.getLdapAttrUserId());
        api.setAttrUserName(ldap.getLdapAttrUserName());
        api.setAttrUserMail(ldap.getLdapAttrUserMail());
        // The naming differs here: the DTO's attrUserPassword comes from the entity's
        // ldapAttrUserPwd.
        api.setAttrUserPassword(ldap.getLdapAttrUserPwd());
        api.setAttrUserFirstname(ldap.getLdapAttrUserFirstName());
        api.setAttrUserLastname(ldap.getLdapAttrUserLastName());
        api.setAttrUserTelWork(ldap.getLdapAttrUserTelWork());
        api.setAttrUserTelCell(ldap.getLdapAttrUserTelCell());
        api.setAllowEmailAsUsername(ldap.getLdapAllowEmailAsUsername());
        //user guid/dn
        api.setAttrDn(ldap.getLdapAttrDn());
        api.setAttrGuid(ldap.getLdapAttrGuid());
        // connection specific attributes
        api.setEncryption(ldap.getLdapEncryption());
        // role specific attributes
        api.setRoleApprover(ldap.getLdapApproverRole());
        api.setRoleRequester(ldap.getLdapRequesterRole());
        api.setRoleAdmin(ldap.getLdapAdminRole());
        api.setRoleUserAdmin(ldap.getLdapUserAdminRole());
        api.setRoleCashManagement(ldap.getLdapCashManagementRole());
        api.setRoleSiteAccess(ldap.getLdapSiteAccessRole());
        // The entity's configA and configB values go to ldapConfigA and ldapConfigB on the DTO.
        api.setLdapConfigA(ldap.getConfigA());
        api.setLdapConfigB(ldap.getConfigB());
        api.setRoleDn(ldap.getLdapRoleDn());
        api.setGroupSearchFilter(ldap.getLdapGroupSearchFilter());
        // The group location fields come from role columns: groupBaseDN from ldapRoleBase and
        // groupSearchBase from ldapRoleSearch. updateLdapSettings writes them back the same way.
        api.setGroupBaseDN(ldap.getLdapRoleBase());
        api.setGroupSearchBase(ldap.getLdapRoleSearch());
        return api;
    }

    /**
     * Update the given LDAP settings with the given LdapSettings DTO. Only the values set in the DTO are applied to the given LDAP
     * settings. Searching, validating and saving does not belong to this function.
     * 
     * @param api {@link ExtendedLdapSettings}
     * @param ldap {@link GlamSystemLdap}
     */
    public static void updateLdapSettings(ExtendedLdapSettings api, GlamSystemLdap ldap) {

        // Unlike toApiSettings, the id is never written back here.
        if (api.getServer() != null)
            ldap.setLdapServer(api.getServer());
        // Both arguments must be non-null. Each field follows the same rule: a null in the DTO
        // keeps the stored value, so this method can set fields but can never clear one back to
        // null, and an empty string is not null and gets written. Example: a DTO with only port
        // 636 set changes the port and leaves all other fields untouched.
        if (api.getPort() != null)
            ldap.setLdapServerPort(api.getPort());
        if (api.getProtocol() != null)
            ldap.setLdapProtocol(api.getProtocol());
        if (api.getServerDn() != null)
            ldap.setLdapServerDn(api.getServerDn());
        // A DTO without a password leaves the stored password in place.
        if (api.getServerPwd() != null)
            ldap.setLdapServerPassword(api.getServerPwd());
        if (api.getSearchBase() != null)
            ldap.setLdapSearchBase(api.getSearchBase());
        if (api.getBaseDn() != null)
            ldap.setLdapBaseDn(api.getBaseDn());
        if (api.getObjectClass() != null)
            ldap.setLdapObjectClass(api.getObjectClass());
        if (api.getUserFilter() != null)
            ldap.setLdapUserFilter(api.getUserFilter());
        if (api.getAttrUserId() != null)
            ldap.setLdapAttrUserId(api.getAttrUserId());
        if (api.getAttrUserName() != null)
            ldap.setLdapAttrUserName(api.getAttrUserName());
        if (api.getAttrUserMail() != null)
            ldap.setLdapAttrUserMail(api.getAttrUserMail());
        if (api.getAttrUserPassword() != null)
            ldap.setLdapAttrUserPwd(api.getAttrUserPassword());
        if (api.getAttrUserFirstname() != null)
            ldap.setLdapAttrUserFirstName(api.getAttrUserFirstname());
        if (api.getAttrUserLastname() != null)
            ldap.setLdapAttrUserLastName(api.getAttrUserLastname());
        if (api.getAttrUserTelWork() != null)
            ldap.setLdapAttrUserTelWork(api.getAttrUserTelWork());
        if (api.getAttrUserTelCell() != null)
            ldap.setLdapAttrUserTelCell(api.getAttrUserTelCell());
        // Objects.nonNull is the same null check the other fields use; a Boolean false is non-null
        // and is written.
        if (Objects.nonNull(api.getAllowEmailAsUsername()))
            ldap.setLdapAllowEmailAsUsername(api.getAllowEmailAsUsername());
        //user guid/dn
        if (api.getAttrGuid() != null)
            ldap.setLdapAttrGuid(api.getAttrGuid());
        if (api.getAttrDn() != null)
            ldap.setLdapAttrDn(api.getAttrDn());
        if (api.getAuthenticationType() != null)
            ldap.setLdapAuthenticationType(api.getAuthenticationType());
        if (api.getEncryption() != null)
            ldap.setLdapEncryption(api.getEncryption());
        // role mapping attributes
        if (api.getRoleApprover() != null)
            ldap.setLdapApproverRole(api.getRoleApprover());
        if (api.getRoleRequester() != null)
            ldap.setLdapRequesterRole(api.getRoleRequester());
        if (api.getRoleAdmin() != null)
            ldap.setLdapAdminRole(api.getRoleAdmin());
        if (api.getRoleUserAdmin() != null)
            ldap.setLdapUserAdminRole(api.getRoleUserAdmin());
        if (api.getRoleCashManagement() != null)
            ldap.setLdapCashManagementRole(api.getRoleCashManagement());
        if (api.getRoleSiteAccess() != null)
            ldap.setLdapSiteAccessRole(api.getRoleSiteAccess());
        if (api.getLdapConfigA() != null)
            ldap.setConfigA(api.getLdapConfigA());
        if (api.getLdapConfigB() != null)
            ldap.setConfigB(api.getLdapConfigB());
        // roleDn and groupSearchFilter keep the same names in both classes, unlike the two group
        // location fields below.
        if (api.getRoleDn() != null)
            ldap.setLdapRoleDn(api.getRoleDn());
        if (api.getGroupSearchFilter() != null)
            ldap.setLdapGroupSearchFilter(api.getGroupSearchFilter());
        // Reverse of the mapping in toApiSettings: groupBaseDN is stored as ldapRoleBase and
        // groupSearchBase as ldapRoleSearch.
        if (api.getGroupBaseDN() != null)
            ldap.setLdapRoleBase(api.getGroupBaseDN());
        if (api.getGroupSearchBase() != null)
            ldap.setLdapRoleSearch(api.getGroupSearchBase());
    }

}
