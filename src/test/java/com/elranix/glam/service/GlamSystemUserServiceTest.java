/*
 * Checks /systemuser and related endpoints by acting as users that TestServer.user creates with
 * the given roles, asserting both the body's result codes and the rows stored in the user and mail
 * tables. Logins go over HTTP Basic through /system/ping, with the MD5 hash of the password as the
 * secret, via the basic and pingAs helpers. Tests use distinct user names and do not clean up
 * after themselves, except the domain test, which removes its domain.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.test.TestServer;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * /systemuser: a user changes their own password and logs in with the new one; a user admin adds
 * and updates users through /any; a user reads their own details; a user without a password is
 * refused; an administrator deletes a user who belongs to a domain; a new user gets the roles
 * glam-users.sql seeds and the unsafe lock mails (notification 58).
 */
public class GlamSystemUserServiceTest {

    /** The HTTP Basic header of the credentials (also GlamKeyholderServiceTest's and GlamSrmServiceTest's). */
    static String basic(String user, String password) throws Exception {
        // Base64 of "user:password" in UTF-8; for instance user "a" and password "b" give "Basic
        // YTpi".
        return "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
    }

    /** The user name /system/ping reports for these credentials (401 when they are refused). */
    private static Object pingAs(String user, String password) throws Exception {
        TestServer.Reply reply = TestServer.call("GET", "/system/ping", null, null, basic(user, password));
        // A refused login yields the Integer 401, so tests can compare it with the user name or
        // with 401 in one assertion.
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
        // The HTTP status and the body's result code differ: 200 on the wire, 202 inside.
        assertEquals(202, reply.resultCode());

        // clients send the MD5 of the password
        assertEquals("pwdchanger", pingAs("pwdchanger", GeneralUtils.MD5Hash("N3w-Passw0rd!")));
        // The old password, sent unhashed, is refused.
        assertEquals(401, pingAs("pwdchanger", "pwdchanger"));
    }

    @Test
    public void userInADomainIsDeleted() throws Exception {
        TestServer.user("userdeleter", "GLAM_ADMIN");
        String userId = TestServer.user("domainuser");
        GlamDomain domain = new GlamDomain();
        domain.setDomainName("GlamSystemUserServiceTest");
        TestServer.save(domain);
        // The domain's id, assigned by the save above, is written into the statement while the
        // user id goes to the placeholder.
        TestServer.sql(userId, "insert into glam_domain_systemuser (domain_id, user_id) values (" + domain.getDomainId() + ", ?)");

        // The delete body is a list of maps, each naming one user by its id.
        TestServer.Reply reply = TestServer.call("DELETE", "/systemuser/", "userdeleter",
                Collections.singletonList(Collections.singletonMap("userId", userId)));

        assertEquals(200, reply.resultCode());
        assertNull(TestServer.get(GlamSystemuser.class, userId));
        // The domain is removed only after its member has been deleted.
        TestServer.delete(GlamDomain.class, domain.getDomainId());
    }

    @Test
    public void userAdminAddsAndUpdatesAUserThroughAny() throws Exception {
        // The acting user holds both NOC and user-admin roles.
        TestServer.user("anyadmin", "GLAM_NOC", "GLAM_USER_ADMIN");
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("userName", "anyuser");
        user.put("firstName", "Any");
        user.put("lastName", "User");
        // The throwaway "password" value sits beside newPassword and confirmPassword.
        user.put("password", "x");
        user.put("newPassword", "Any-Passw0rd!");
        user.put("confirmPassword", "Any-Passw0rd!");
        user.put("userAppRole", Collections.singletonList(Collections.singletonMap("role", "GLAM_NOC")));
        Map<?, ?> added = TestServer.json("POST", "/systemuser/any", "anyadmin", user);
        assertEquals(201, added.get("resultCode"));
        String userId = (String) ((Map<?, ?>) TestServer.result(added)).get("userId");
        assertEquals("GLAM_NOC", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) TestServer.result(added)).get("userAppRole")).get(0)).get("role"));
        // the new password is stored as a hash, not the plain "password" field
        assertEquals(1, TestServer.count("select count(*) from krf_user where usr_id = ? and usr_password_secured = 1", userId));

        // The same map, now carrying the new user's id and a changed first name, is sent as the
        // update.
        user.put("userId", userId);
        user.put("firstName", "Renamed");
        assertEquals(202, TestServer.json("PUT", "/systemuser/any", "anyadmin", user).get("resultCode"));
        assertEquals("Renamed", TestServer.value("select usr_firstname from krf_user where usr_id = ?", userId));
    }

    /** Only an administrator gets the stored passwords with the list of users. */
    @Test
    public void passwordsAreListedForAnAdministratorOnly() throws Exception {
        TestServer.user("pwdlister", "GLAM_NOC");
        TestServer.user("pwdadmin", "GLAM_ADMIN");
        String query = "/systemuser/?incPwd=true&userName=pwdlister";
        // Both listings filter on the NOC user's own name and read the first row.
        Map<?, ?> asNoc = (Map<?, ?>) ((List<?>) ((Map<?, ?>) TestServer.result(TestServer.json("GET", query, "pwdlister", null))).get("list")).get(0);
        assertNull(asNoc.get("password"));
        Map<?, ?> asAdmin = (Map<?, ?>) ((List<?>) ((Map<?, ?>) TestServer.result(TestServer.json("GET", query, "pwdadmin", null))).get("list")).get(0);
        assertTrue(asAdmin.get("password") != null);
    }

    @Test
    public void detailsAreThoseOfTheLoggedInUser() throws Exception {
        String userId = TestServer.user("detailsuser", "GLAM_NOC");
        Map<?, ?> details = TestServer.json("GET", "/systemuser/details/", "detailsuser", null);
        assertEquals(200, details.get("resultCode"));
        assertEquals(userId, ((Map<?, ?>) TestServer.result(details)).get("userId"));
    }

    @Test
    public void rolesOfAnUnknownApplicationAreRefused() throws Exception {
        TestServer.user("rolesuser", "GLAM_NOC");
        // An unknown application id answers 418 in the body.
        assertEquals(418, TestServer.json("GET", "/systemuser/roles/?appId=NO_SUCH_APP", "rolesuser", null).get("resultCode"));
    }

    @Test
    public void userWithoutPasswordIsRefusedAsInvalid() throws Exception {
        TestServer.user("nopwdadmin", "GLAM_ADMIN");
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("userName", "nopwduser");
        user.put("firstName", "No");
        user.put("lastName", "Password");
        // The map carries no password fields at all, so the create is refused with 406 and an
        // error on the password field.
        Map<?, ?> answer = TestServer.json("POST", "/systemuser/", "nopwdadmin", user);
        assertEquals(406, answer.get("resultCode"));
        assertTrue(answer.get("serviceResult").toString().contains("fieldName=password"));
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
        // Asking for unsafe mails gives the new user a mail row for notification 58.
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

    @Test
    public void siteInspectionMailsDoNotMarkAUserEmailUnsafe() throws Exception {
        TestServer.user("inspectionadmin", "GLAM_ADMIN");
        String userId = TestServer.user("inspectionuser", "GLAM_NOC");
        // A mail row for notification 341 alone, inserted directly, must not make the listing
        // report emailUnsafe as true.
        TestServer.sql(userId, "insert into glam_system_mail (user_id, notification_id) values (?, 341)");

        Map<?, ?> listed = TestServer.json("GET", "/systemuser/?userName=inspectionuser", "inspectionadmin", null);

        Map<?, ?> user = (Map<?, ?>) ((List<?>) ((Map<?, ?>) TestServer.result(listed)).get("list")).get(0);
        assertEquals(userId, user.get("userId"));
        assertEquals(Boolean.FALSE, user.get("emailUnsafe"));
    }
}
