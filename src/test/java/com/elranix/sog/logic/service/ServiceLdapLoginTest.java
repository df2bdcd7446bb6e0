/*
 * Checks the /ldap endpoints of the running service against an UnboundID in-memory directory
 * loaded from an LDIF file. The directory starts once per class on a loopback port and shuts down
 * afterwards. The single test follows the order the endpoints need: the settings are stored first,
 * and the connection test, user import and test login then use those settings.
 */
package com.elranix.sog.logic.service;

import static com.elranix.test.TestServer.json;
import static com.elranix.test.TestServer.result;
import static org.junit.Assert.assertEquals;

import com.elranix.test.TestServer;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /ldap in the running web service against the README's directory (stubs/ldap/glam-directory.ldif
 * in UnboundID's in-memory server): settings, connection test, import of a directory user and the
 * test login with the directory password.
 */
public class ServiceLdapLoginTest {

    private static final String ADMIN = "ServiceLdapLoginTest";
    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=glam,dc=local");
        config.setSchema(null); // as the README's command, which serves no schema
        // Port 0 lets the server pick a free port when it starts listening; the tests read the
        // chosen one through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        // The true argument clears any existing entries before the LDIF is loaded.
        directory.importFromLDIF(true, "stubs/ldap/glam-directory.ldif");
        directory.startListening();
        // The service calls are made as a user with the GLAM_USER_ADMIN role.
        TestServer.user(ADMIN, "GLAM_USER_ADMIN");
    }

    @AfterClass
    public static void stop() {
        // The true argument also closes any open client connections.
        directory.shutDown(true);
    }

    /**
     * Builds the body for the test-login call; only the password varies between the accepted and
     * refused attempts.
     */
    private static Map<String, String> login(String password) {
        Map<String, String> login = new HashMap<String, String>();
        login.put("username", "jdoe");
        login.put("password", password);
        return login;
    }

    @Test
    public void directoryUserIsImportedAndLogsInWithTheDirectoryPassword() throws Exception {
        // These settings point the service at the in-memory directory: the bind entry, the search
        // base, the object class, and the attributes that hold the user id, mail and name.
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("server", "127.0.0.1");
        settings.put("port", directory.getListenPort());
        settings.put("serverDn", "cn=glam-service,dc=glam,dc=local");
        settings.put("serverPwd", "service-secret");
        settings.put("baseDn", "dc=glam,dc=local");
        settings.put("searchBase", "ou=people");
        settings.put("objectClass", "inetOrgPerson");
        settings.put("attrUserId", "uid");
        settings.put("attrUserMail", "mail");
        settings.put("attrUserName", "cn");
        // The PUT returns the stored settings, and the port must echo the directory's actual
        // listening port.
        assertEquals(directory.getListenPort(), ((Map<?, ?>) result(json("PUT", "/ldap/settings", ADMIN, settings))).get("port"));
        assertEquals(200, json("PUT", "/ldap/test", ADMIN, null).get("resultCode"));

        // Imports the directory user by login id. The last name check below shows the directory's
        // attributes were copied into krf_user.
        assertEquals(200, json("PUT", "/ldap/users", ADMIN, Collections.singletonList(Collections.singletonMap("loginId", "jdoe"))).get("resultCode"));
        assertEquals("Doe", TestServer.value("select usr_lastname from krf_user where usr_username = ?", "jdoe"));

        // With the directory password, the test login returns the user with its mail and a
        // GLAM_NOC application role.
        Map<?, ?> user = result(json("PUT", "/ldap/test/login", ADMIN, login("jdoe-secret")));
        assertEquals("jdoe@glam.local", user.get("email"));
        assertEquals("GLAM_NOC", ((Map<?, ?>) ((List<?>) user.get("userAppRole")).get(0)).get("role"));

        // a wrong directory password is refused
        Map<?, ?> refused = json("PUT", "/ldap/test/login", ADMIN, login("wrong"));
        assertEquals(406, refused.get("resultCode"));
        // A refused login reports its code in the first entry of the serviceResult list.
        assertEquals("AD_USER_LOGIN_FAILED", ((Map<?, ?>) ((List<?>) refused.get("serviceResult")).get(0)).get("serviceCode"));
    }
}
