package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.spring.security.PasswordHash;
import com.elranix.spring.security.PasswordHashDetails;
import com.elranix.test.TestServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * POST /login, DELETE /login and GET /login/info of the running web service ({@link TestServer}), as glam-security.xml
 * wires them: the stored password is checked, a token is issued and the session is logged in with
 * the user's roles until the logout; the administrator glam-users.sql seeds changes its password
 * at the first login.
 */
public class LoginServiceTest {

    /** Lower-case hex MD5 of "secret": the form in which the clients send a password. */
    private static final String PASSWORD = "5eb65d433a752f20d1da4eb86c784c8a";
    private static final String USER = "loginservicetest";
    private static final String FORM = "Content-Type: application/x-www-form-urlencoded";

    private static String userId;

    /** An active user whose password is stored secured, holding GLAM_ADMIN in the glam application. */
    @BeforeClass
    public static void createUser() throws Exception {
        userId = TestServer.user(USER, "GLAM_ADMIN");
        // Hash, salt, iteration count and the secured flag are stored together, so the login
        // checks the password against this hash.
        PasswordHashDetails hash = PasswordHash.createHash(1000, PASSWORD);
        TestServer.write(s -> {
            KrfUser user = (KrfUser) s.get(KrfUser.class, userId);
            user.setUsrPassword(hash.getHash());
            user.setUsrPasswordSeed(hash.getSalt());
            user.setUsrIteration(hash.getIterations());
            user.setPasswordSecured(true);
        });
    }

    /** The user name /system/ping reports for the session (also LogoutServiceTest's and SAMLServiceTest's). */
    static Object loggedIn(String cookie) throws Exception {
        // The ping reports "unknown" once the session is no longer logged in.
        return ((Map<?, ?>) TestServer.call("GET", "/system/ping", null, null, "Cookie: " + cookie).result()).get("username");
    }

    @Test
    public void loginChecksTheStoredPasswordIssuesATokenAndLogoutTakesItBack() throws Exception {
        TestServer.Reply refused = TestServer.call("POST", "/login/", null,
                "username=" + USER + "&password=0123456789abcdef0123456789abcdef", FORM);
        assertEquals(401, refused.body.get("resultCode"));
        assertNull(refused.header("Authorization"));

        // The test expects the upper-case form of the hex password to be accepted too.
        TestServer.Reply login = TestServer.call("POST", "/login/", null, "username=" + USER + "&password=" + PASSWORD.toUpperCase(), FORM);
        Map<?, ?> answer = login.body;
        assertEquals(200, answer.get("resultCode"));
        Map<?, ?> user = (Map<?, ?>) answer.get("result");
        assertEquals(userId, user.get("userId"));
        assertNotNull(user.get("token"));
        assertEquals(user.get("token"), login.header("Authorization"));
        List<Object> roles = new ArrayList<Object>();
        for (Object role : (List<?>) user.get("userAppRole")) {
            roles.add(((Map<?, ?>) role).get("role"));
        }
        assertTrue(roles.contains("GLAM_ADMIN"));
        // Only the name=value part of the cookie is sent back.
        String cookie = login.header("Set-Cookie").split(";")[0];
        assertEquals(USER, loggedIn(cookie));

        TestServer.Reply logout = TestServer.call("DELETE", "/login/", null, null, "Cookie: " + cookie);
        assertEquals(200, logout.body.get("resultCode"));
        // The logout answers with an empty Authorization header.
        assertEquals("", logout.header("Authorization"));
        assertEquals("unknown", loggedIn(cookie));
    }

    /** GET /login/info answers how often it was called before. */
    @Test
    public void infoCountsItsCalls() throws Exception {
        // The count is shared by the whole server, so the check is relative to the value just
        // read; another call in between would break it.
        int before = Integer.parseInt(TestServer.result(TestServer.json("GET", "/login/info", null, null)));
        assertEquals(String.valueOf(before + 1), TestServer.result(TestServer.json("GET", "/login/info", null, null)));
    }

    @Test
    public void seededAdministratorChangesItsPasswordAtTheFirstLogin() throws Exception {
        // The seeded administrator's first login answers 423 with a token for changing the
        // password.
        TestServer.Reply first = TestServer.call("POST", "/login/", null, "username=admin&password=admin", FORM);
        assertEquals(423, first.body.get("resultCode"));
        String token = (String) ((Map<?, ?>) first.result()).get("passwordToken");
        Map<String, Object> change = new HashMap<String, Object>();
        change.put("password", "admin");
        change.put("newPassword", "N3w-Adm1n!");
        change.put("confirmPassword", "N3w-Adm1n!");
        // The new password stays on the running server, so the 423 above is expected only while
        // the seed is unchanged.
        assertEquals(202, TestServer.call("PUT", "/login/change/password/" + token, null, change).resultCode());
        TestServer.Reply login = TestServer.call("POST", "/login/", null,
                "username=admin&password=" + GeneralUtils.MD5Hash("N3w-Adm1n!"), FORM);
        assertEquals(200, login.body.get("resultCode"));
    }
}
