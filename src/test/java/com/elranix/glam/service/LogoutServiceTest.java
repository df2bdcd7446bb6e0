package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.spring.security.KrestTokenManager;
import com.elranix.test.TestServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Map;

import org.junit.Test;

/**
 * DELETE /logout of the running web service ({@link TestServer}) after a login through /login.
 */
public class LogoutServiceTest {

    private static final String USER = "logoutservicetest";

    /** The user name /system/ping reports for the session. */
    private static Object loggedIn(String cookie) throws Exception {
        Map<?, ?> ping = TestServer.json(TestServer.call("GET", "/system/ping", null, null, null, "Cookie: " + cookie));
        return ((Map<?, ?>) ping.get("result")).get("username");
    }

    @Test
    public void logoutRevokesTheTokenClearsTheLoginAndEndsTheSession() throws Exception {
        TestServer.user(USER, "GLAM_NOC");
        HttpURLConnection login = TestServer.call("POST", "/login/", null, "application/x-www-form-urlencoded",
                "username=" + USER + "&password=" + USER);
        String token = login.getHeaderField("Authorization");
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        Field tokens = KrestTokenManager.class.getDeclaredField("tokens");
        tokens.setAccessible(true);
        Map<?, ?> issued = (Map<?, ?>) tokens.get(TestServer.bean("tokenManager"));
        assertTrue(issued.containsKey(token));
        assertEquals(USER, loggedIn(cookie));

        HttpURLConnection logout = TestServer.call("DELETE", "/logout/", null, null, null, "Cookie: " + cookie,
                "Authorization: " + token);

        assertEquals(200, TestServer.json(logout).get("resultCode"));
        assertFalse(issued.containsKey(token));
        assertEquals("unknown", loggedIn(cookie));
        assertEquals("", logout.getHeaderField("Authorization"));
    }
}
