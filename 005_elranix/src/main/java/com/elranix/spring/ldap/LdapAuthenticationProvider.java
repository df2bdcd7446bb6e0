package com.elranix.spring.ldap;

import com.elranix.glam.api.SogSystemUser;
import com.elranix.krest.base.LdapSettings;
import com.elranix.krest.manager.dbo.GlamSystemLdap;

import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;
import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.log4j.Logger;

/**
 * Talks to the directory server configured in the LDAP settings: opens connections, builds the
 * searches for users and their role groups and turns a directory entry into a user.
 */
public class LdapAuthenticationProvider {

    private static final Logger logger = Logger.getLogger(LdapAuthenticationProvider.class);

    /**
     * Used only when the settings give no port, or a port of zero or less.
     */
    private static final int DEFAULT_PORT = 389;
    private static final int DEFAULT_SSL_PORT = 636;

    /** Role group search used when the settings carry no filter: groups listing the user. */
    private static final String DEFAULT_ROLE_FILTER = "(member={0})";

    public LdapAuthenticationProvider() {
    }

    /**
     * A connection (not yet bound) to the configured server. TLS encryption starts TLS on the
     * plain port; SSL connects with SSL.
     */
    public LdapConnection setupConnection(GlamSystemLdap settings) {
        LdapConnectionConfig config = new LdapConnectionConfig();
        config.setLdapHost(settings.getLdapServer());

        LdapSettings.eLdapEncryption encryption = settings.getLdapEncryption();
        boolean ssl = encryption == LdapSettings.eLdapEncryption.SSL;
        // TLS keeps the plain port and upgrades the connection with StartTLS; only SSL switches
        // the default port to 636.
        config.setUseTls(encryption == LdapSettings.eLdapEncryption.TLS);
        config.setUseSsl(ssl);

        Integer port = settings.getLdapServerPort();
        // E.g. a null port with SSL gives 636, with TLS or no encryption 389; a configured 10389
        // is kept either way.
        config.setLdapPort(port != null && port > 0 ? port : (ssl ? DEFAULT_SSL_PORT : DEFAULT_PORT));

        // Restricts the connection to the one configured protocol; left unset, the library's
        // defaults apply.
        if (!isEmpty(settings.getLdapProtocol())) {
            config.setEnabledProtocols(new String[] { settings.getLdapProtocol() });
        }
        return new LdapNetworkConnection(config);
    }

    /**
     * The DN under which users are searched: the search base joined to the base DN, e.g.
     * "OU=Users" and "DC=corp,DC=local" give "OU=Users,DC=corp,DC=local".
     */
    public String buildSearchDN(GlamSystemLdap settings) {
        return joinDn(settings.getLdapSearchBase(), settings.getLdapBaseDn());
    }

    /**
     * Searches the users whose login attribute equals the username; an empty username lists all
     * users of the configured object class.
     */
    public SearchRequest buildUserSearchRequest(String username, GlamSystemLdap settings) throws LdapException {
        // Values are escaped with FilterEncoder, so characters such as "*", "(", ")" and "\" in
        // them match literally. "*" matches every entry that has an objectClass.
        String objectClass = isEmpty(settings.getLdapObjectClass()) ? "*" : FilterEncoder.encodeFilterValue(settings.getLdapObjectClass());
        // An empty or blank username becomes the wildcard, which turns the search into a listing
        // of all users.
        String value = isEmpty(username) ? "*" : FilterEncoder.encodeFilterValue(username);
        String filter = "(&(objectClass=" + objectClass + ")(" + settings.getLdapAttrUserId() + "=" + value + "))";
        return search(buildSearchDN(settings), filter);
    }

    /**
     * Searches the user with the configured user filter, in which {0} stands for the username,
     * e.g. "(sAMAccountName={0})". Without a user filter this is buildUserSearchRequest.
     */
    public SearchRequest buildUserSearchRequestCustomFilter(String username, GlamSystemLdap settings) throws LdapException {
        if (isEmpty(settings.getLdapUserFilter())) {
            return buildUserSearchRequest(username, settings);
        }
        // Only {0} is replaced, and every occurrence of it. E.g. "(sAMAccountName={0})" with "ann"
        // gives "(sAMAccountName=ann)". A null username is searched as an empty value.
        String filter = settings.getLdapUserFilter().replace("{0}", FilterEncoder.encodeFilterValue(username == null ? "" : username));
        return search(buildSearchDN(settings), filter);
    }

    /**
     * Searches the role groups of a user. The groups are looked for under the role search base
     * and role base, or when neither is set under the role DN (else the search base) joined to
     * the base DN. A group search filter of the settings, written as a filter, is used with {0}
     * for the user's DN and {1} for the username; otherwise groups listing the user as member.
     */
    public SearchRequest buildRoleSearch(GlamSystemLdap settings, String username, String userDn) throws LdapException {
        String base;
        // The role search base and role base win over the role DN as soon as either is set; the
        // base DN is then not appended.
        if (!isEmpty(settings.getLdapRoleSearch()) || !isEmpty(settings.getLdapRoleBase())) {
            base = joinDn(settings.getLdapRoleSearch(), settings.getLdapRoleBase());
        } else {
            String branch = isEmpty(settings.getLdapRoleDn()) ? settings.getLdapSearchBase() : settings.getLdapRoleDn();
            base = joinDn(branch, settings.getLdapBaseDn());
        }
        String template = settings.getLdapGroupSearchFilter();
        // A template that does not start with "(" is ignored, e.g. "member={0}" falls back to
        // "(member={0})".
        if (isEmpty(template) || !template.trim().startsWith("(")) {
            template = DEFAULT_ROLE_FILTER;
        }
        // E.g. userDn "CN=Ann,OU=Users,DC=corp" gives "(member=CN=Ann,OU=Users,DC=corp)". Commas
        // are not escaped, only filter characters.
        String filter = template
                .replace("{0}", FilterEncoder.encodeFilterValue(userDn == null ? "" : userDn))
                .replace("{1}", FilterEncoder.encodeFilterValue(username == null ? "" : username));
        return search(base, filter);
    }

    /**
     * Builds the user described by a directory entry, reading the attributes named in the
     * settings. First and last name come from their own attributes when both are configured,
     * else from the name attribute split at the first space. The id is the GUID attribute when
     * configured and present.
     */
    public SogSystemUser createUser(Entry entry, GlamSystemLdap settings) {
        SogSystemUser user = new SogSystemUser();
        user.setUserName(getStringAttribute(entry, settings.getLdapAttrUserId(), null));
        user.setEmail(getStringAttribute(entry, settings.getLdapAttrUserMail(), null));

        if (!isEmpty(settings.getLdapAttrUserFirstName()) && !isEmpty(settings.getLdapAttrUserLastName())) {
            user.setFirstName(getStringAttribute(entry, settings.getLdapAttrUserFirstName(), null));
            user.setLastName(getStringAttribute(entry, settings.getLdapAttrUserLastName(), null));
        } else {
            String fullName = getStringAttribute(entry, settings.getLdapAttrUserName(), null);
            if (fullName != null) {
                String trimmed = fullName.trim();
                // E.g. "  Ann Marie Smith " gives first name "Ann" and last name "Marie Smith". A
                // single word leaves the last name unset.
                int space = trimmed.indexOf(' ');
                if (space < 0) {
                    user.setFirstName(trimmed);
                } else {
                    user.setFirstName(trimmed.substring(0, space));
                    user.setLastName(trimmed.substring(space + 1).trim());
                }
            }
        }

        // A GUID that is missing, blank or not a string leaves the user id as the new user has it.
        String guid = getStringAttribute(entry, settings.getLdapAttrGuid(), null);
        if (!isEmpty(guid)) {
            user.setUserId(guid);
        }
        return user;
    }

    /**
     * The first value of the attribute as a string, or defaultValue when the entry lacks the
     * attribute or its value is not a string.
     */
    public String getStringAttribute(Entry entry, String attributeId, String defaultValue) {
        if (entry == null || isEmpty(attributeId)) {
            return defaultValue;
        }
        Attribute attribute = entry.get(attributeId);
        if (attribute == null) {
            return defaultValue;
        }
        try {
            // Reads only the first value of a multi-valued attribute. A binary value throws here
            // and yields the default after a warning.
            String value = attribute.getString();
            return value == null ? defaultValue : value;
        } catch (LdapInvalidAttributeValueException ex) {
            logger.warn("Attribute " + attributeId + " is not a string: " + ex);
            return defaultValue;
        }
    }

    private SearchRequest search(String base, String filter) throws LdapException {
        if (logger.isDebugEnabled()) {
            logger.debug("LDAP search under '" + base + "' for " + filter);
        }
        SearchRequest request = new SearchRequestImpl();
        // A malformed base throws LdapException, so a bad DN in the settings fails the search
        // build, not the search.
        request.setBase(new Dn(base));
        request.setFilter(filter);
        // Searches the whole subtree under the base. "*" returns all user attributes, not
        // operational ones.
        request.setScope(SearchScope.SUBTREE);
        request.addAttributes("*");
        return request;
    }

    /**
     * E.g. ("OU=Users", "DC=corp") gives "OU=Users,DC=corp"; a blank branch gives the base alone;
     * both blank give "" (the root).
     */
    private static String joinDn(String branch, String base) {
        if (isEmpty(branch)) {
            return base == null ? "" : base;
        }
        if (isEmpty(base)) {
            return branch;
        }
        return branch + "," + base;
    }

    /**
     * Blank strings count as empty, so a setting of spaces acts like an unset one.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
