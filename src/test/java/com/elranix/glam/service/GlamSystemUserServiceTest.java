package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.test.TestServer;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * PUT /systemuser/password/{userId}: a user changes their own password and logs in with the new
 * one; the old one no longer logs in. POST /systemuser: a new user gets the roles glam-users.sql
 * seeds and the unsafe lock mails (notification 58).
 */
public class GlamSystemUserServiceTest {

    private static String basic(String user, String password) throws Exception {
        return "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
    }

    /** The user name /system/ping reports for these credentials (401 when they are refused). */
    private static Object pingAs(String user, String password) throws Exception {
        TestServer.Reply reply = TestServer.call("GET", "/system/ping", null, null, basic(user, password));
        return reply.status == 401 ? 401 : ((Map<?, ?>) reply.result()).get("username");
    }

    @Test
    public void ownPasswordChangeIsStoredSoThatTheNewPasswordLogsIn() throws Exception {
        String userId = TestServer.user("pwdchanger", "GLAM_USER");
        Map<String, Object> change = new HashMap<String, Object>();
        change.put("password", "pwdchanger");
        change.put("newPassword", "N3w-Passw0rd!");
        change.put("confirmPassword", "N3w-Passw0rd!");
        // the user has no stored iteration count yet: the change picks one and must keep it
        TestServer.Reply reply = TestServer.call("PUT", "/systemuser/password/" + userId, "pwdchanger", change);
        assertEquals(200, reply.status);
        assertEquals(202, reply.resultCode());

        // clients send the MD5 of the password
        assertEquals("pwdchanger", pingAs("pwdchanger", GeneralUtils.MD5Hash("N3w-Passw0rd!")));
        assertEquals(401, pingAs("pwdchanger", "pwdchanger"));
    }

    @Test
    public void newUserGetsASeededRoleAndTheUnsafeLockMails() throws Exception {
        TestServer.user("sysuseradmin", "GLAM_ADMIN");
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("userName", "useradmin1");
        user.put("password", "Us3r-Adm1n!");
        user.put("firstName", "User");
        user.put("lastName", "Admin");
        user.put("email", "useradmin1@example.com");
        user.put("emailUnsafe", true);
        user.put("userAppRole", Collections.singletonList(Collections.singletonMap("role", "GLAM_USER_ADMIN")));
        TestServer.Reply added = TestServer.call("POST", "/systemuser/", "sysuseradmin", user);
        assertEquals(201, added.resultCode());
        String userId = (String) ((Map<?, ?>) added.result()).get("userId");
        assertEquals(1, TestServer.count("select count(*) from glam_system_mail where user_id = ? and notification_id = 58", userId));

        // /ldap/settings is for GLAM_USER_ADMIN only
        TestServer.Reply settings = TestServer.call("GET", "/ldap/settings", null, null,
                basic("useradmin1", GeneralUtils.MD5Hash("Us3r-Adm1n!")));
        assertEquals(200, settings.resultCode());
    }
}
