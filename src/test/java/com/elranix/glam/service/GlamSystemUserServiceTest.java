package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.test.TestServer;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * /systemuser: a user changes their own password (PUT /password/{userId}) and logs in with the new
 * one, the old one no longer logs in; an administrator deletes a user who belongs to a domain.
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
    public void userInADomainIsDeleted() throws Exception {
        TestServer.user("userdeleter", "GLAM_ADMIN");
        String userId = TestServer.user("domainuser");
        GlamDomain domain = new GlamDomain();
        domain.setDomainName("GlamSystemUserServiceTest");
        TestServer.save(domain);
        TestServer.sql(userId, "insert into glam_domain_systemuser (domain_id, user_id) values (" + domain.getDomainId() + ", ?)");

        TestServer.Reply reply = TestServer.call("DELETE", "/systemuser/", "userdeleter",
                Collections.singletonList(Collections.singletonMap("userId", userId)));

        assertEquals(200, reply.resultCode());
        assertNull(TestServer.get(GlamSystemuser.class, userId));
        TestServer.delete(GlamDomain.class, domain.getDomainId());
    }
}
