package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.test.TestDb;
import com.elranix.test.TestServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /actionlog: the daemons post action logs (checked against the key, lock, keyholder and
 * transaction they name), operators list, count and acknowledge them.
 */
public class GlamActionLogServiceTest {

    private static final String DAEMON = "GlamActionLogServiceTest-daemon";
    private static final String ADMIN = "GlamActionLogServiceTest-admin";
    private static final String KEYHOLDER = "GlamActionLogServiceTest-holder";
    private static final String TRANSACTION = "GlamActionLogServiceTest-trans";
    /** A logging time (2033) no other log of the test database has. */
    private static final int TIME = 2000000000;

    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        base = TestServer.start();
        TestServer.user(DAEMON, "GLAM_DAEMON");
        TestServer.user(ADMIN, "GLAM_ADMIN");
    }

    @After
    public void removeRows() throws Exception {
        try (Connection con = DriverManager.getConnection(TestDb.url(TestServer.DATABASE), TestDb.user(), TestDb.password())) {
            con.createStatement().executeUpdate("delete from glam_actionable where time_action_logged = " + TIME);
            con.createStatement().executeUpdate("delete from glam_transaction where transaction_id = '" + TRANSACTION + "'");
        }
        Session s = TestServer.sessionFactory().openSession();
        try {
            s.beginTransaction();
            Object holder = s.get(GlamObjholder.class, KEYHOLDER);
            if (holder != null) {
                s.delete(holder);
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    private static Map<?, ?> call(String method, String path, String user, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            new ObjectMapper().writeValue(c.getOutputStream(), body);
        }
        assertEquals(method + " " + path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new ObjectMapper().readValue(in, Map.class);
        }
    }

    private static Map<String, Object> log(String type) {
        Map<String, Object> log = new HashMap<>();
        log.put("actionType", type);
        log.put("timeActionLogged", TIME);
        return log;
    }

    private static void save(Object... rows) throws Exception {
        Session s = TestServer.sessionFactory().openSession();
        try {
            s.beginTransaction();
            for (Object row : rows) {
                s.save(row);
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    private static GlamActionable storedLog() throws Exception {
        Session s = TestServer.sessionFactory().openSession();
        try {
            return (GlamActionable) s.createCriteria(GlamActionable.class)
                    .add(Restrictions.eq("timeActionLogged", TIME)).uniqueResult();
        } finally {
            s.close();
        }
    }

    @Test
    public void postedLogIsListedCountedAndAcknowledged() throws Exception {
        GlamObjholder holder = new GlamObjholder(KEYHOLDER);
        holder.setUsrUsername(KEYHOLDER);
        save(holder);
        Map<String, Object> posted = log("PENDING_SCHEDULE");
        posted.put("usrId", KEYHOLDER);
        assertEquals(200, call("POST", "/actionlog/", DAEMON, posted).get("resultCode"));
        assertEquals(ActionableLog.eActionLogState.UNACKNOWLEDGED, storedLog().getActionState());

        Map<?, ?> page = (Map<?, ?>) call("GET", "/actionlog/?start=" + TIME + "&end=" + TIME
                + "&type=PENDING_SCHEDULE&usrId=" + KEYHOLDER, ADMIN, null).get("result");
        assertEquals(1, page.get("totRowCount"));
        Map<?, ?> listed = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
        assertEquals("UNACKNOWLEDGED", listed.get("actionState"));
        assertEquals(1, call("GET", "/actionlog/count?time=" + (TIME - 1), ADMIN, null).get("result"));

        Map<?, ?> acknowledged = call("PUT", "/actionlog/acknowledge", ADMIN,
                Collections.singletonList(Collections.singletonMap("actionId", listed.get("actionId"))));
        assertEquals(200, acknowledged.get("resultCode"));
        GlamActionable stored = storedLog();
        assertEquals(ActionableLog.eActionLogState.ACKNOWLEDGED, stored.getActionState());
        assertEquals("test-" + ADMIN, stored.getChangedBy());
    }

    @Test
    public void logOfAStoredTransactionIsKept() throws Exception {
        save(new GlamTransaction(TRANSACTION));
        Map<String, Object> posted = log("PENDING_SRM");
        posted.put("transactionId", TRANSACTION);
        assertEquals(200, call("POST", "/actionlog/", DAEMON, posted).get("resultCode"));
        assertEquals(TRANSACTION, storedLog().getTransactionId());
    }

    /** A log without type or naming an unknown lock, and acknowledging an unknown log. */
    @Test
    public void incompleteAndUnknownLogsAreRefused() throws Exception {
        Map<?, ?> untyped = call("POST", "/actionlog/", DAEMON, log(null));
        assertEquals(406, untyped.get("resultCode"));
        assertEquals("type", ((Map<?, ?>) ((List<?>) untyped.get("serviceResult")).get(0)).get("fieldName"));

        Map<String, Object> noLock = log("LOCK_UNSAFE");
        noLock.put("accessPointId", "GlamActionLogServiceTest-none");
        assertEquals(406, call("POST", "/actionlog/", DAEMON, noLock).get("resultCode"));
        assertEquals(null, storedLog());

        assertEquals(406, call("PUT", "/actionlog/acknowledge", ADMIN,
                Collections.singletonList(Collections.singletonMap("actionId", "GlamActionLogServiceTest-none"))).get("resultCode"));
    }
}
