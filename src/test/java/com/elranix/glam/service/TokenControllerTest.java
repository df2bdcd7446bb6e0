package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elranix.test.TestServer;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /token: refresh tokens the daemon asks for on behalf of a user, confirmed once each and taken
 * back all at once (the rules of the tokens themselves are DaoTokenTest's).
 */
public class TokenControllerTest {

    private static final String DAEMON = "TokenControllerTest-daemon";
    private static final String ADMIN = "TokenControllerTest-admin";
    private static final String USER = "TokenControllerTest-user";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(DAEMON, "GLAM_DAEMON");
        TestServer.user(ADMIN, "GLAM_ADMIN");
    }

    private static String issue() throws Exception {
        Map<?, ?> answer = TestServer.json("PUT", "/token/refresh/" + USER + "?expireSeconds=60", DAEMON, null);
        assertEquals(200, answer.get("resultCode"));
        String token = TestServer.result(answer);
        assertNotNull(token);
        return token;
    }

    @Test
    public void daemonIssuesTokensThatAreConfirmedOnceAndDeletedTogether() throws Exception {
        String token = issue();
        Map<?, ?> confirmed = TestServer.json("PUT", "/token/refresh/" + USER + "/" + token, DAEMON, null);
        assertEquals(200, confirmed.get("resultCode"));
        assertEquals(Boolean.TRUE, TestServer.result(confirmed));
        Map<?, ?> again = TestServer.json("PUT", "/token/refresh/" + USER + "/" + token, DAEMON, null);
        assertEquals(400, again.get("resultCode"));
        assertEquals(Boolean.FALSE, TestServer.result(again));

        String first = issue();
        String second = issue();
        assertEquals(200, TestServer.json("DELETE", "/token/refresh/" + USER, DAEMON, null).get("resultCode"));
        assertEquals(400, TestServer.json("PUT", "/token/refresh/" + USER + "/" + first, DAEMON, null).get("resultCode"));
        assertEquals(400, TestServer.json("PUT", "/token/refresh/" + USER + "/" + second, DAEMON, null).get("resultCode"));
    }

    @Test
    public void onlyTheDaemonMayAskForTokens() throws Exception {
        assertEquals(403, TestServer.call("PUT", "/token/refresh/" + USER, ADMIN, null).status);
    }
}
