/*
 * Tests the /pwdpolicy service: an admin stores and reads the system policy, inconsistent lengths
 * are refused, a second user admin validates it, and the daemon's password check flags stale
 * passwords. Every test writes the shared policy row 1. rememberPolicy therefore copies that row
 * column by column over plain JDBC before each test, and restorePolicy deletes it and writes the
 * copy back afterwards. The password-check test also touches every active user, so it records
 * their change flags and tokens first and restores them in a finally block, together with the
 * history rows it added.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.sog.client.service.PasswordService;
import com.elranix.test.TestDb;
import com.elranix.test.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /pwdpolicy: the system password policy (the row with id 1) read and stored by GLAM_ADMIN, and
 * the daemons' password check (010_client PasswordService, PUT /pwdpolicy/check/passwords) that
 * asks users whose password is older than the policy allows to change it, and its validation
 * (PUT /pwdpolicy/validate/{id}) by a user admin other than the one who stored it.
 */
public class ServicePasswordPolicyTest {

    private static final String ADMIN = "ServicePasswordPolicyTest-admin";
    private static final String STALE = "ServicePasswordPolicyTest-stale";
    private static final String FRESH = "ServicePasswordPolicyTest-fresh";
    private static final String MAKER = "ServicePasswordPolicyTest-maker";
    private static final String CHECKER = "ServicePasswordPolicyTest-checker";

    /** The policy row as it was before the test (column -> value), or null when there was none. */
    private Map<String, Object> storedPolicy;

    @BeforeClass
    public static void startServer() throws Exception {
        // The only account made once per class; other tests create the roles they need.
        TestServer.user(ADMIN, "GLAM_ADMIN");
    }

    /**
     * A JDBC connection straight to the test database, outside the service; callers close it with
     * try-with-resources.
     */
    private static Connection db() throws Exception {
        return DriverManager.getConnection(TestDb.url(TestServer.DATABASE), TestDb.user(), TestDb.password());
    }

    @Before
    public void rememberPolicy() throws Exception {
        try (Connection con = db()) {
            ResultSet rs = con.createStatement().executeQuery("select * from glam_system_password_policy where policy_id = 1");
            if (rs.next()) {
                storedPolicy = new LinkedHashMap<>();
                // JDBC columns are numbered from 1. The LinkedHashMap keeps the select order, so
                // restorePolicy's column list and its values line up.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    storedPolicy.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
                }
            } else {
                // the system policy is the row with id 1: the first stored one
                con.createStatement().executeUpdate(
                        "insert into glam_system_password_policy (policy_id, policy_enabled) values (1, false)");
            }
        }
    }

    @After
    public void restorePolicy() throws Exception {
        try (Connection con = db()) {
            // Always deletes row 1 first. If there was no row before the test, storedPolicy is
            // still null, so the placeholder inserted before the test and anything stored during
            // it are simply removed.
            con.createStatement().executeUpdate("delete from glam_system_password_policy where policy_id = 1");
            if (storedPolicy != null) {
                StringBuilder cols = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (String col : storedPolicy.keySet()) {
                    // For columns a, b, c this builds "a,b,c" and "?,?,?": a separator only before
                    // every column after the first.
                    cols.append(cols.length() == 0 ? "" : ",").append(col);
                    marks.append(marks.length() == 0 ? "?" : ",?");
                }
                PreparedStatement ins = con.prepareStatement(
                        "insert into glam_system_password_policy (" + cols + ") values (" + marks + ")");
                int i = 1;
                for (Object value : storedPolicy.values()) {
                    // Values are bound in the same order the loop above used for the column names.
                    ins.setObject(i++, value);
                }
                ins.executeUpdate();
            }
        }
    }

    /**
     * The JSON body for PUT /pwdpolicy/. changeDays becomes changePasswordDays and suspendDays
     * becomes suspendInactiveDays; the other rules are fixed.
     */
    private static Map<String, Object> policy(int changeDays, int suspendDays) {
        Map<String, Object> policy = new HashMap<>();
        policy.put("enabled", true);
        policy.put("changePasswordDays", changeDays);
        policy.put("suspendInactiveDays", suspendDays);
        policy.put("countDigits", 2);
        policy.put("countUppercase", 1);
        policy.put("countLowercase", 1);
        policy.put("countNonAlpha", 0);
        policy.put("lengthMin", 10);
        policy.put("lengthMax", 40);
        policy.put("allowPreviousPassword", false);
        return policy;
    }

    /** An admin stores the policy in the system row and reads it back; other roles are refused. */
    @Test
    public void adminStoresAndReadsThePolicy() throws Exception {
        // The stored policy comes back with id 1, the system row.
        Map<?, ?> stored = TestServer.json("PUT", "/pwdpolicy/", ADMIN, policy(30, 0));
        assertEquals(200, stored.get("resultCode"));
        assertEquals(1, ((Map<?, ?>) stored.get("result")).get("id"));

        Map<?, ?> read = (Map<?, ?>) TestServer.json("GET", "/pwdpolicy/", ADMIN, null).get("result");
        assertEquals(Boolean.TRUE, read.get("enabled"));
        assertEquals(30, read.get("changePasswordDays"));
        assertEquals(2, read.get("countDigits"));
        assertEquals(10, read.get("lengthMin"));
        assertEquals(Boolean.FALSE, read.get("allowPreviousPassword"));

        // A GLAM_NOC user is refused with HTTP status 403. This is checked on status, not on the
        // body's resultCode.
        TestServer.user("ServicePasswordPolicyTest-noc", "GLAM_NOC");
        assertEquals(403, TestServer.call("GET", "/pwdpolicy/", "ServicePasswordPolicyTest-noc", null).status);
    }

    /** A policy whose minimum length exceeds its maximum is refused and not stored. */
    @Test
    public void inconsistentLengthsAreRefused() throws Exception {
        TestServer.json("PUT", "/pwdpolicy/", ADMIN, policy(30, 0));
        Map<String, Object> inconsistent = policy(30, 0);
        // Minimum 40 above maximum 10 gives 406. The following GET still shows lengthMin 10 from
        // the PUT before it, so nothing was stored.
        inconsistent.put("lengthMin", 40);
        inconsistent.put("lengthMax", 10);

        assertEquals(406, TestServer.json("PUT", "/pwdpolicy/", ADMIN, inconsistent).get("resultCode"));
        assertEquals(10, ((Map<?, ?>) TestServer.json("GET", "/pwdpolicy/", ADMIN, null).get("result")).get("lengthMin"));
    }

    /** A user admin other than the one who stored the policy validates it; its creator may not. */
    @Test
    public void anotherUserAdminValidatesThePolicy() throws Exception {
        // MAKER holds both roles, so it can store the policy, yet it is refused (406) when it
        // tries to validate its own policy.
        TestServer.user(MAKER, "GLAM_ADMIN", "GLAM_USER_ADMIN");
        TestServer.user(CHECKER, "GLAM_USER_ADMIN");
        TestServer.json("PUT", "/pwdpolicy/", MAKER, policy(30, 0));
        assertEquals(406, TestServer.json("PUT", "/pwdpolicy/validate/1", MAKER, null).get("resultCode"));

        Map<?, ?> validated = TestServer.result(TestServer.json("PUT", "/pwdpolicy/validate/1", CHECKER, null));
        assertEquals("VALIDATED", ((Map<?, ?>) validated.get("activePolicy")).get("status"));
        assertEquals("VALIDATED", ((Map<?, ?>) TestServer.json("GET", "/pwdpolicy/", MAKER, null).get("result")).get("status"));
    }

    /**
     * The daemons' check asks a user whose password was never changed to change it, and leaves a
     * user who changed it today alone.
     */
    @Test
    public void passwordCheckRequestsChangeOfStalePasswords() throws Exception {
        // changePasswordDays is 1, so a password not changed within the last day counts as stale.
        TestServer.json("PUT", "/pwdpolicy/", ADMIN, policy(1, 0));
        PasswordService client = new PasswordService(TestServer.session("ServicePasswordPolicyTest-daemon", "GLAM_DAEMON"));

        // the check touches every user: remember the others' state to put it back afterwards
        Map<String, String> others = new HashMap<>();
        // Only active users not yet asked to change are recorded, because those are the ones the
        // check can flag. The finally block sets their flag back to 0 and restores their old
        // token.
        try (Connection con = db()) {
            ResultSet rs = con.createStatement().executeQuery(
                    "select usr_id, usr_pwd_change_token from krf_user where usr_is_active = 1 and usr_pwd_change_required = 0");
            while (rs.next()) {
                others.put(rs.getString(1), rs.getString(2));
            }
        }
        // The highest history id before the test (0 when the table is empty). The cleanup removes
        // only PASSWORD_CHANGE_REQUESTED rows added after it.
        Object hisBefore = TestServer.value("select coalesce(max(his_id), 0) from glam_his_systemuser", null);
        TestServer.user(STALE);
        TestServer.user(FRESH);
        // Both users get a last login of now, and only FRESH gets a password change time of now,
        // in epoch seconds (milliseconds divided by 1000). TestServer stores users under the
        // "test-" prefix.
        TestServer.write(s -> {
            for (String name : new String[] { STALE, FRESH }) {
                ((GlamSystemuser) s.get(GlamSystemuser.class, "test-" + name)).setUsrLastLogin(Calendar.getInstance().getTime());
            }
            ((GlamSystemuser) s.get(GlamSystemuser.class, "test-" + FRESH)).setUserLastPwdChange((int) (System.currentTimeMillis() / 1000));
        });

        try {
            assertTrue(client.checkPasswords());

            GlamSystemuser stale = TestServer.get(GlamSystemuser.class, "test-" + STALE);
            assertTrue(stale.getPasswordChangeRequired());
            assertNotNull(stale.getPasswordChangeToken());
            // The stale user is asked to change and given a token, but stays active.
            assertTrue(stale.getUsrIsActive());
            assertFalse(TestServer.get(GlamSystemuser.class, "test-" + FRESH).getPasswordChangeRequired());
        } finally {
            try (Connection con = db()) {
                PreparedStatement restore = con.prepareStatement(
                        "update krf_user set usr_pwd_change_required = 0, usr_pwd_change_token = ? where usr_id = ?");
                for (Map.Entry<String, String> other : others.entrySet()) {
                    restore.setString(1, other.getValue());
                    restore.setString(2, other.getKey());
                    restore.executeUpdate();
                }
            }
            // hisBefore is bound to the his_id > ? condition.
            TestServer.sql(hisBefore, "delete from glam_his_systemuser where his_id > ? and his_action = 'PASSWORD_CHANGE_REQUESTED'");
            TestServer.delete(GlamSystemuser.class, "test-" + STALE, "test-" + FRESH);
        }
    }
}
