package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.spring.security.PasswordHash;
import com.elranix.spring.security.PasswordHashDetails;
import com.elranix.test.TestServer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * POST /login and DELETE /login of the running web service ({@link TestServer}), as glam-security.xml
 * wires them: the stored password is checked, a token is issued and the session is logged in with
 * the user's roles until the logout.
 */
public class LoginServiceTest {

    /** Lower-case hex MD5 of "secret": the form in which the clients send a password. */
    private static final String PASSWORD = "5ebe2294ecd0e0f08eab7690d2a6ee69";
    private static final String USER = "loginservicetest";
    private static final String FORM = "application/x-www-form-urlencoded";

    private static String userId;

    /** An active user whose password is stored secured, holding GLAM_ADMIN in the glam application. */
    @BeforeClass
    public static void createUser() throws Exception {
        userId = TestServer.user(USER, "GLAM_ADMIN");
        PasswordHashDetails hash = PasswordHash.createHash(1000, PASSWORD);
        Session s = TestServer.sessionFactory().openSession();
        try {
            s.beginTransaction();
            KrfUser user = (KrfUser) s.get(KrfUser.class, userId);
            user.setUsrPassword(hash.getHash());
            user.setUsrPasswordSeed(hash.getSalt());
            user.setUsrIteration(hash.getIterations());
            user.setPasswordSecured(true);
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    /** The user name /system/ping reports for the session. */
    private static Object loggedIn(String cookie) throws Exception {
        Map<?, ?> ping = TestServer.json(TestServer.call("GET", "/system/ping", null, null, null, "Cookie: " + cookie));
        return ((Map<?, ?>) ping.get("result")).get("username");
    }

    @Test
    public void loginChecksTheStoredPasswordIssuesATokenAndLogoutTakesItBack() throws Exception {
        HttpURLConnection refused = TestServer.call("POST", "/login/", null, FORM,
                "username=" + USER + "&password=0123456789abcdef0123456789abcdef");
        assertEquals(401, TestServer.json(refused).get("resultCode"));
        assertNull(refused.getHeaderField("Authorization"));

        HttpURLConnection login = TestServer.call("POST", "/login/", null, FORM,
                "username=" + USER + "&password=" + PASSWORD.toUpperCase());
        Map<?, ?> answer = TestServer.json(login);
        assertEquals(200, answer.get("resultCode"));
        Map<?, ?> user = (Map<?, ?>) answer.get("result");
        assertEquals(userId, user.get("userId"));
        assertNotNull(user.get("token"));
        assertEquals(user.get("token"), login.getHeaderField("Authorization"));
        List<Object> roles = new ArrayList<Object>();
        for (Object role : (List<?>) user.get("userAppRole")) {
            roles.add(((Map<?, ?>) role).get("role"));
        }
        assertTrue(roles.contains("GLAM_ADMIN"));
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        assertEquals(USER, loggedIn(cookie));

        HttpURLConnection logout = TestServer.call("DELETE", "/login/", null, null, null, "Cookie: " + cookie);
        assertEquals(200, TestServer.json(logout).get("resultCode"));
        assertEquals("", logout.getHeaderField("Authorization"));
        assertEquals("unknown", loggedIn(cookie));
    }
}
