/*
 * Checks the search requests that LdapAuthenticationProvider builds from GlamSystemLdap settings.
 * The search base is the relative base followed by the base DN, and the username is escaped in
 * both the default and a custom filter. The role search looks for groups whose member is the
 * user's DN.
 */
package com.elranix.spring.ldap;

import static org.junit.Assert.assertEquals;

import com.elranix.krest.manager.dbo.GlamSystemLdap;

import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.junit.Test;

public class LdapAuthenticationProviderTest {

    /**
     * Base DN and relative search base are joined into the search base; the object class and user
     * id attribute build the default filter.
     */
    private GlamSystemLdap settings() {
        GlamSystemLdap settings = new GlamSystemLdap();
        settings.setLdapBaseDn("DC=corp,DC=local");
        settings.setLdapSearchBase("OU=Users");
        settings.setLdapObjectClass("person");
        settings.setLdapAttrUserId("sAMAccountName");
        return settings;
    }

    @Test
    public void loginSearchesEscapeTheUsernameAndRoleSearchFindsTheUsersGroups() throws Exception {
        LdapAuthenticationProvider provider = new LdapAuthenticationProvider();
        GlamSystemLdap settings = settings();

        SearchRequest user = provider.buildUserSearchRequest("j*doe", settings);
        assertEquals("OU=Users,DC=corp,DC=local", user.getBase().getName());
        // The "*" in the username is escaped as \2A, so it is matched literally rather than as a
        // wildcard.
        assertEquals("(&(objectClass=person)(sAMAccountName=j\\2Adoe))", user.getFilter().toString());

        settings.setLdapUserFilter("(userPrincipalName={0})");
        // The parentheses are escaped as \29 and \28 before being put in place of {0}.
        assertEquals("(userPrincipalName=a\\29\\28b)",
                provider.buildUserSearchRequestCustomFilter("a)(b", settings).getFilter().toString());

        settings.setLdapRoleDn("OU=Roles");
        SearchRequest roles = provider.buildRoleSearch(settings, "jdoe", "CN=J Doe,OU=Users,DC=corp,DC=local");
        assertEquals("OU=Roles,DC=corp,DC=local", roles.getBase().getName());
        // The member filter uses the full DN, not the username.
        assertEquals("(member=CN=J Doe,OU=Users,DC=corp,DC=local)", roles.getFilter().toString());
    }
}
