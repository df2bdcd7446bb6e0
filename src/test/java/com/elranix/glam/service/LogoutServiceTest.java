/*
 * Logs a user in through POST /login, then calls DELETE /logout with that login's session cookie
 * and Authorization token. It checks that the token has left the token manager's issued map, that
 * the session no longer names the user, and that the reply clears the Authorization header.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.spring.security.KrestTokenManager;
import com.elranix.test.TestServer;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

/**
 * DELETE /logout of the running web service ({@link TestServer}) after a login through /login.
 */
public class LogoutServiceTest {

    private static final String USER = "logoutservicetest";

    @Test
    public void logoutRevokesTheTokenClearsTheLoginAndEndsTheSession() throws Exception {
        TestServer.user(USER, "GLAM_NOC");
        TestServer.Reply login = TestServer.call("POST", "/login/", null, "username=" + USER + "&password=" + USER,
                "Content-Type: application/x-www-form-urlencoded");
        String token = login.header("Authorization");
        // Only the name=value pair before the first semicolon is kept, because the cookie
        // attributes after it must not be sent back in a Cookie header.
        String cookie = login.header("Set-Cookie").split(";")[0];
        // The issued tokens are read by reflection from the private field tokens of the
        // tokenManager bean, and the same map reference is checked again after the logout.
        Field tokens = KrestTokenManager.class.getDeclaredField("tokens");
        tokens.setAccessible(true);
        Map<?, ?> issued = (Map<?, ?>) tokens.get(TestServer.bean("tokenManager"));
        assertTrue(issued.containsKey(token));
        assertEquals(USER, LoginServiceTest.loggedIn(cookie));

        TestServer.Reply logout = TestServer.call("DELETE", "/logout/", null, null, "Cookie: " + cookie, "Authorization: " + token);

        assertEquals(200, logout.body.get("resultCode"));
        assertFalse(issued.containsKey(token));
        assertEquals("unknown", LoginServiceTest.loggedIn(cookie));
        assertEquals("", logout.header("Authorization"));
    }
}
