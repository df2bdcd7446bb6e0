/*
 * Calls the /api endpoints of the running TestServer without a user, as the phone app or a browser
 * would. The ping test checks that the returned server time is within a minute of the local clock.
 * The login test saves an interlock user. It shows that a phone number written with spaces still
 * matches, that a different number is answered with User not found, and that a login or access
 * request lacking a field is refused with 401. The remaining tests save a glam keyholder, its key
 * and the site's locks. They then post or GET an access request and count the stored request rows
 * by the keyholder id prefix. removeUser runs both before and after each test, so rows left by an
 * interrupted run cannot get in the way.
 */
package com.elranix.glam.service;

import static com.elranix.test.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.interlock.dbo.InterlockUser;
import com.elranix.test.TestServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * /api (002_glam) in the running web service: the phone app's entry points. It pings, logs in a
 * registered interlock user by user name and phone number, and refuses logins with another phone
 * number (the user is then looked for in glam, which does not know it) and calls that lack the
 * required fields. A keyholder known only to glam requests access to a site: the server finds it,
 * its key and the site's locks through its own calls (glam.self.*, the user glam-users.sql seeds).
 */
public class APIServiceTest {

    private static final String USER_ID = "APIServiceTest-user";
    private static final String GLAM_ID = "apist-glam";

    @Before
    @After
    public void removeUser() throws Exception {
        TestServer.sql(USER_ID, "delete from interlock_user where user_id = ?");
        // Removes requested access points, then requests, then the user; the ap_id prefix also
        // catches the two handle locks.
        TestServer.sql(GLAM_ID, "delete from interlock_request_access_point where ap_id like concat(?, '%')",
                "delete from interlock_request where request_user_id = ?", "delete from interlock_user where user_id = ?");
        // The site lock and the two handle locks saved by the browser test.
        TestServer.delete(GlamAccessPoint.class, GLAM_ID, GLAM_ID + "-h1", GLAM_ID + "-h2");
        TestServer.delete(GlamAccessObjectKey.class, GLAM_ID);
        TestServer.delete(GlamObjholder.class, GLAM_ID);
    }

    @Test
    public void pingAnswersTheServerTime() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Map<?, ?> answer = json("GET", "/api/ping", null, null);
        assertEquals(200, answer.get("resultCode"));
        // Allows up to a minute between the server's time and the time taken here.
        assertTrue(Math.abs(((Number) answer.get("result")).longValue() - now) < 60);
    }

    @Test
    public void registeredUserLogsInAndIncompleteCallsAreRefused() throws Exception {
        InterlockUser user = new InterlockUser();
        user.setUserId(USER_ID);
        user.setUserUsername("apiservicetest");
        user.setUserFirstname("Api");
        user.setUserLastname("Tester");
        user.setUserContactCell("+27820000417");
        TestServer.save(user);

        Map<String, Object> login = new HashMap<String, Object>();
        login.put("Username", "apiservicetest");
        // The stored number has no spaces, so a successful login means spaces in the given number
        // are ignored.
        login.put("PhoneNumber", "+27 82 000 0417");
        Map<?, ?> answer = json("POST", "/api/login", null, login);
        assertEquals(200, answer.get("resultCode"));
        assertEquals("True", answer.get("result"));

        // the phone number must be the user's
        login.put("PhoneNumber", "+27820000418");
        answer = json("POST", "/api/login", null, login);
        assertEquals(401, answer.get("resultCode"));
        assertEquals("User not found", answer.get("result"));

        login.remove("PhoneNumber");
        // Without a phone number the login answers 401 with False.
        answer = json("POST", "/api/login", null, login);
        assertEquals(401, answer.get("resultCode"));
        assertEquals("False", answer.get("result"));

        Map<String, Object> request = new HashMap<String, Object>();
        request.put("Username", "apiservicetest");
        request.put("PhoneNumber", "+27820000417");
        request.put("Ticket", "T-1");
        request.put("Site", "North");
        // A request without a Box is refused with 401 and the message below.
        answer = json("POST", "/api/request", null, request);
        assertEquals(401, answer.get("resultCode"));
        assertEquals("Message or PhoneNumber not received", answer.get("result"));
    }

    /** A keyholder known only to glam, its key in box APIST-BOX and the site's lock "APIST site lock". */
    private static void saveKeyholderKeyAndSite(Object... moreLocks) throws Exception {
        // Keyholder, key and site lock built by ScheduleFixtures; any extra locks are saved
        // afterwards.
        GlamObjholder holder = ScheduleFixtures.keyholder(GLAM_ID, "Glam", "Holder");
        holder.setUsrContactCellNo("+27820000419");
        GlamAccessObjectKey key = ScheduleFixtures.key(GLAM_ID, 741901, GLAM_ID);
        key.setKeyBoxNo("APIST-BOX");
        TestServer.save(holder, key, ScheduleFixtures.lock(GLAM_ID, "APIST site lock", 741902));
        TestServer.save(moreLocks);
    }

    @Test
    public void glamKeyholderRequestsAccessToASite() throws Exception {
        saveKeyholderKeyAndSite();

        Map<String, Object> request = new HashMap<String, Object>();
        request.put("Username", GLAM_ID);
        request.put("PhoneNumber", "+27820000419");
        request.put("Box", "APIST-BOX");
        request.put("Ticket", "APIST-T1");
        request.put("Site", "APIST site");
        Map<?, ?> answer = json("POST", "/api/request", null, request);
        assertEquals(200, answer.get("resultCode"));
        // The request stores one access point row, for the site lock.
        assertEquals(1, TestServer.count("select count(*) from interlock_request_access_point where ap_id = ?", GLAM_ID));
    }

    @Test
    public void browserRequestsASiteAndTwoHandlesByGet() throws Exception {
        saveKeyholderKeyAndSite(ScheduleFixtures.lock(GLAM_ID + "-h1", "APIST site Handle H1", 741903),
                ScheduleFixtures.lock(GLAM_ID + "-h2", "APIST site Handle H2", 741904));
        // The GET form sends its fields in the query string, uses User instead of Username, and
        // names locks by the text after the site name.
        TestServer.Reply reply = TestServer.call("GET", "/api?User=" + GLAM_ID + "&PhoneNumber=%2B27820000419&Box=APIST-BOX"
                + "&Ticket=APIST-T2&Site=APIST%20site&Locks=Handle%20H1,Handle%20H2", null, null);
        assertEquals(200, reply.status);
        assertEquals("Request successfully added.", reply.text);
        // Three rows: the site lock plus both handle locks.
        assertEquals(3, TestServer.count("select count(*) from interlock_request_access_point where ap_id like concat(?, '%')", GLAM_ID));
    }

    @Test
    public void browserRequestKeepsItsDurationAndAnUnknownSiteIsRefused() throws Exception {
        saveKeyholderKeyAndSite();
        String call = "/api?User=" + GLAM_ID + "&PhoneNumber=%2B27820000419&Box=APIST-BOX&Ticket=APIST-T3";
        // Duration 3 is stored as 180 minutes between start and end, so Duration counts hours.
        assertEquals("Request successfully added.", TestServer.call("GET", call + "&Site=APIST%20site&Duration=3", null, null).text);
        assertEquals(1, TestServer.count("select count(*) from interlock_request where request_user_id = ?"
                + " and timestampdiff(minute, request_start_date, request_end_date) = 180", GLAM_ID));

        // A site name that matches no lock is refused with a message naming it.
        assertEquals("Site not found: APIST nowhere", TestServer.call("GET", call + "&Site=APIST%20nowhere", null, null).text);
    }
}
